// Stand-in for Minecraft's ResourcePackProfile (the host game, which can't be had here): a resource pack the
// game can enable, with its id, title, description, compatibility and source.
package net.minecraft;

public class class_3288 {
    private final String id;
    private final class_2561 title;
    private final class_2561 description;
    private final class_3281 compatibility;
    private final class_5352 source;
    private final boolean required;
    private final boolean pinned;

    public class_3288(String id, class_2561 title, class_2561 description, class_3281 compatibility, class_5352 source,
            boolean required, boolean pinned) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.compatibility = compatibility;
        this.source = source;
        this.required = required;
        this.pinned = pinned;
    }

    public String method_14463() { return id; }
    public class_2561 method_14457() { return title; }
    public class_2561 method_14459() { return description; }
    public class_3281 method_14460() { return compatibility; }
    public class_5352 method_29483() { return source; }
    public boolean method_14465() { return required; }
    public boolean method_14464() { return pinned; }
}
