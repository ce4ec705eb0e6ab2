// Stand-in for cloth-config's ConfigData (AutoConfig): marks a class whose fields are a mod's settings.
package me.shedaniel.autoconfig;

public interface ConfigData {
}
