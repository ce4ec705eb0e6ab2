// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_3417 stands in for the game's sound events, registered in the sound event registry. The
// game's sound names are not known here: each event's id is minecraft:<its field name>. Some are
// reached through their registry entry, as the mod reads them.
package net.minecraft;

public class class_3417 {
    public static final class_3414 field_14559 = register("field_14559");
    public static final class_3414 field_14567 = register("field_14567");
    public static final class_3414 field_14573 = register("field_14573");
    public static final class_6880.class_6883<class_3414> field_14622 = entry("field_14622");
    public static final class_6880.class_6883<class_3414> field_14624 = entry("field_14624");
    public static final class_3414 field_14627 = register("field_14627");
    public static final class_3414 field_14653 = register("field_14653");
    public static final class_3414 field_14658 = register("field_14658");
    public static final class_3414 field_14664 = register("field_14664");
    public static final class_3414 field_14671 = register("field_14671");
    public static final class_3414 field_14699 = register("field_14699");
    public static final class_3414 field_14703 = register("field_14703");
    public static final class_6880.class_6883<class_3414> field_14708 = entry("field_14708");
    public static final class_3414 field_14709 = register("field_14709");
    public static final class_6880.class_6883<class_3414> field_14725 = entry("field_14725");
    public static final class_3414 field_14731 = register("field_14731");
    public static final class_6880.class_6883<class_3414> field_14776 = entry("field_14776");
    public static final class_3414 field_14785 = register("field_14785");
    public static final class_3414 field_14791 = register("field_14791");
    public static final class_3414 field_14792 = register("field_14792");
    public static final class_6880.class_6883<class_3414> field_14793 = entry("field_14793");
    public static final class_3414 field_14800 = register("field_14800");
    public static final class_3414 field_14833 = register("field_14833");
    public static final class_3414 field_14865 = register("field_14865");
    public static final class_3414 field_14873 = register("field_14873");
    public static final class_3414 field_14879 = register("field_14879");
    public static final class_3414 field_14904 = register("field_14904");
    public static final class_3414 field_14917 = register("field_14917");
    public static final class_3414 field_14934 = register("field_14934");
    public static final class_3414 field_14937 = register("field_14937");
    public static final class_3414 field_14962 = register("field_14962");
    public static final class_3414 field_14978 = register("field_14978");
    public static final class_3414 field_14982 = register("field_14982");
    public static final class_3414 field_14993 = register("field_14993");
    public static final class_3414 field_15008 = register("field_15008");
    public static final class_6880.class_6883<class_3414> field_15015 = entry("field_15015");
    public static final class_3414 field_15026 = register("field_15026");
    public static final class_6880.class_6883<class_3414> field_15047 = entry("field_15047");
    public static final class_3414 field_15053 = register("field_15053");
    public static final class_3414 field_15075 = register("field_15075");
    public static final class_3414 field_15081 = register("field_15081");
    public static final class_3414 field_15119 = register("field_15119");
    public static final class_3414 field_15136 = register("field_15136");
    public static final class_6880.class_6883<class_3414> field_15152 = entry("field_15152");
    public static final class_3414 field_15195 = register("field_15195");
    public static final class_3414 field_15197 = register("field_15197");
    public static final class_6880.class_6883<class_3414> field_15204 = entry("field_15204");
    public static final class_3414 field_15215 = register("field_15215");
    public static final class_3414 field_15219 = register("field_15219");
    public static final class_3414 field_15224 = register("field_15224");
    public static final class_3414 field_15239 = register("field_15239");
    public static final class_3414 field_17481 = register("field_17481");
    public static final class_3414 field_17610 = register("field_17610");
    public static final class_6880.class_6883<class_3414> field_18311 = entry("field_18311");
    public static final class_3414 field_21875 = register("field_21875");
    public static final class_3414 field_23116 = register("field_23116");
    public static final class_3414 field_26980 = register("field_26980");
    public static final class_3414 field_27848 = register("field_27848");
    public static final class_3414 field_28565 = register("field_28565");
    public static final class_3414 field_38064 = register("field_38064");
    public static final class_3414 field_38068 = register("field_38068");
    public static final class_3414 field_38075 = register("field_38075");
    public static final class_3414 field_38830 = register("field_38830");

    private static class_3414 register(String name) {
        class_2960 id = class_2960.method_60656(name);
        return class_2378.method_10230(class_7923.field_41172, id, class_3414.method_47908(id));
    }

    private static class_6880.class_6883<class_3414> entry(String name) {
        return class_7923.field_41172.standinEntry(register(name));
    }
}
