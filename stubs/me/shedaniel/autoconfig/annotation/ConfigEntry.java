// Stand-in for cloth-config's @ConfigEntry annotations (AutoConfig): hints for the settings screen,
// which is not built here.
package me.shedaniel.autoconfig.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public final class ConfigEntry {
    private ConfigEntry() {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface BoundedDiscrete {
        long min() default 0;

        long max();
    }

    public static final class Gui {
        private Gui() {
        }

        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.FIELD)
        public @interface Tooltip {
        }
    }
}
