package app.linkage;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GLContext;

/**
 * The game's class handles, which the reflection layer resolves by names that the code hides, and
 * the hidden strings handed out by number. Without the game the handles stay null; a hidden string
 * asked for by number fails, as the hidden sites do.
 */
public final class Constants {
    public static Class<?> ACCESSOR_KEY;
    public static Class<?> ADAPTER_TYPE;
    public static Class<?> ALLOWS_SECONDARY;
    public static Class<?> ALT_RANK_TYPE;
    public static Class<?> ANIMAL;
    public static Class<?> ARMOR;
    public static Class<?> ARMOR_ITEM;
    public static Class<?> ARRAY_FIELD_TYPE;
    public static Class<?> ARROW;
    public static Class<?> ARROW_TYPE;
    public static Class<?> AUTO_SAVE;
    public static Class<?> AXE_ITEM;
    public static Class<?> BASE_FLAGS;
    public static Class<?> BASE_TYPE;
    public static Class<?> BLOCK_ITEM;
    public static Class<?> BOOTS;
    public static Class<?> BOW_ITEM;
    public static Class<?> BRIDGE_TYPE;
    public static Class<?> BYTE_ENCODER;
    public static Class<?> CHAT_FILTER;
    public static Class<?> CHESTPLATE;
    public static Class<?> CONTAINER_SCREEN;
    public static Class<?> DEFAULT_CLASS;
    public static Class<?> DEFAULT_HOST;
    public static Class<?> DEFAULT_LEVEL;
    public static Class<?> DEFAULT_LINK;
    public static Class<?> DEFAULT_VALUE_TYPE;
    public static Class<?> DISPATCH_ARGUMENT_TYPE;
    public static Class<?> DISPATCH_ARG_TYPE;
    public static Class<?> DISPATCH_RESULT_TYPE;
    public static Class<?> DISPATCH_TARGET_TYPE;
    public static Class<?> DYNAMIC_ACCESSOR;
    public static Class<?> DYNAMIC_BINDER;
    public static Class<?> EFFECT_CARRIER;
    public static Class<?> EGG;
    public static Class<?> ELEMENT_TYPE;
    public static Class<?> ENDER_PEARL;
    public static Class<?> EXCLUDED_FLAG;
    public static Class<?> EXCLUDED_KIND;
    public static Class<?> EXCLUDED_TYPE;
    public static Class<?> FENCE;
    public static Class<?> FENCE_GATE;
    public static Class<?> FIELD_TYPE;
    public static Class<?> FIREBALL;
    public static Class<?> FLAG_A;
    public static Class<?> FLAG_B;
    public static Class<?> FLOAT_BINDER;
    public static Class<?> FLOAT_NODE;
    public static Class<?> GL_BLEND_STATE;
    public static Class<?> GL_STATE;
    public static Class<?> GL_TEXTURE_STATE;
    public static Class<?> HEALTH_CHECK;
    public static Class<?> HELMET;
    public static Class<?> HOLDER;
    public static Class<?> HOST_TYPE;
    public static Class<?> IGNORED;
    public static Class<?> IGNORE_BLOCKS_TYPE;
    public static Class<?> INDEX_KIND;
    public static Class<?> INDEX_RESOLVER;
    public static Class<?> INDY_ACCESSOR;
    public static Class<?> INVENTORY_SCREEN;
    public static Class<?> IS_ARMOR;
    public static Class<?> IS_AXE;
    public static Class<?> IS_BOW;
    public static Class<?> IS_CONSUMABLE;
    public static Class<?> IS_SWORD;
    public static Class<?> IS_TOOL;
    public static Class<?> IS_WEAPON;
    public static Class<?> ITEM_CLASS;
    public static Class<?> ITEM_KIND;
    public static Class<?> ITEM_TYPE;
    public static Class<?> K;
    public static Class<?> LAVA;
    public static Class<?> LEGACY_VALUE_TYPE;
    public static Class<?> LEGGINGS;
    public static Class<?> LENGTH_KIND;
    public static Class<?> LINKED_PROPERTY;
    public static Class<?> LINKED_TYPE;
    public static Class<?> LINKER_ID;
    public static Class<?> LINKER_TYPE;
    public static Class<?> LINK_KEY;
    public static Class<?> LINK_KIND;
    public static Class<?> LIST_LINK_TYPE;
    public static Class<?> LINKED_ACCESSOR;
    public static Class<?> LIVING;
    public static Class<?> LIVING_TYPE;
    public static Class<?> MEASURE_NODE;
    public static Class<?> MENU_FLAG;
    public static Class<?> NODE_CLASS;
    public static Class<?> NODE_LIST;
    public static Class<?> OBJECT_ARG_TYPE;
    public static Class<?> OBJECT_RESULT_TYPE;
    public static Class<?> OBJECT_RETURN_TYPE;
    public static Class<?> OBJECT_TYPE;
    public static Class<?> OFFSET_KIND;
    public static Class<?> OPTION_FLAG;
    public static Class<?> OTHER_PLAYER;
    public static Class<?> OWNER;
    public static Class<?> OWNER_TYPE;
    public static Class<?> PACKET_KIND;
    public static Class<?> PACKET_TYPE;
    public static Class<?> PAIR_ARG_TYPE;
    public static Class<?> PICKAXE_ITEM;
    public static Class<?> PLAYER;
    public static Class<?> PLAYER_COLOR;
    public static Class<?> PLAYER_ENTITY;
    public static Class<?> PLAYER_KIND;
    public static Class<?> POTION;
    public static Class<?> PRIMARY;
    public static Class<?> PRIMARY_TYPE;
    public static Class<?> PURPLE_TARGET_TYPE;
    public static Class<?> RANKED_KIND;
    public static Class<?> RANK_TYPE;
    public static Class<?> READER_VALUE_TYPE;
    public static Class<?> REF_KIND;
    public static Class<?> REFLECTION_BRIDGE;
    public static Class<?> REFLECTIVE_BRIDGE;
    public static Class<?> REQUIRED_ITEM;
    public static Class<?> REQUIRED_TARGET;
    public static Class<?> RESET_SCREEN_PRIMARY;
    public static Class<?> RESET_SCREEN_SECONDARY;
    public static Class<?> RESET_SCREEN_TERTIARY;
    public static Class<?> RESOLVER_FIRST_PARAM;
    public static Class<?> RESOLVER_OWNER;
    public static Class<?> RESOLVER_SECOND_PARAM;
    public static Class<?> RESULT_TYPE;
    public static Class<?> SAFE_TARGET;
    public static Class<?> SCORE_TYPE;
    public static Class<?> SECONDARY;
    public static Class<?> SECONDARY_EFFECT_CARRIER;
    public static Class<?> SHIELD_ITEM;
    public static Class<?> SITE_BOOTSTRAP;
    public static Class<?> SIZE_KIND;
    public static Class<?> SLOT_KIND;
    public static Class<?> SMALL_FIREBALL;
    public static Class<?> SNOWBALL;
    public static Class<?> SOURCE_OWNER;
    public static Class<?> SPECIAL_VIEW;
    public static Class<?> STATIC_POSITION;
    public static Class<?> STYLED;
    public static Class<?> SWORD;
    public static Class<?> SWORD_ITEM;
    public static Class<?> TARGET;
    public static Class<?> TARGET_FLAG;
    public static Class<?> TARGET_KIND;
    public static Class<?> TARGET_TYPE;
    public static Class<?> TEAM_DATA;
    public static Class<?> TEXT_SCREEN;
    public static Class<?> THROWABLE;
    public static Class<?> TOOL;
    public static Class<?> TRACKABLE_FLAG;
    public static Class<?> TRACKED_ENTITY;
    public static Class<?> UNFLAGGED_FIRST;
    public static Class<?> UNFLAGGED_SECOND;
    public static Class<?> VALID_TARGET;
    public static Class<?> VALUE_TYPE;
    public static Class<?> W;
    public static Class<?> WALL;
    public static Class<?> WATER;
    public static Class<?> WHITE_TARGET_TYPE;
    public static Class<?> YELLOW_TARGET_TYPE;
    public static Class<?> a0;
    public static Class<?> aX;
    public static Class<?> altContextClass;
    public static Class<?> altOwner;
    public static Class<?> floatReader;
    public static Class<?> argumentType;
    public static Class<?> baseClass;
    public static Class<?> binderTarget;
    public static Class<?> blockTag;
    public static Class<?> bn;
    public static Class<?> boatClass;
    public static Class<?> br;
    public static Class<?> bridgeKey;
    public static Class<?> bu;
    public static Class<?> cKey;
    public static Class<?> chestClass;
    public static Class<?> contextClass;
    public static Class<?> dB;
    public static Class<?> db;
    public static Class<?> defaults;
    public static Class<?> delegateType;
    public static Class<?> doubleKeyTarget;
    public static Class<?> drawArgClass;
    public static Class<?> drawExtraArgClass;
    public static Class<?> e3;
    public static Class<?> elementType;
    public static Class<?> eo;
    public static Class<?> ev;
    public static Class<?> expectedClass;
    public static Class<?> fM;
    public static Class<?> fallbackShader;
    public static Class<?> fallbackType;
    public static Class<?> fieldClass;
    public static Class<?> fieldKey;
    public static Class<?> fieldOwner;
    public static Class<?> fieldType;
    public static Class<?> fifthBindingTypes;
    public static Class<?> firstBindingTypes;
    public static Class<?> flagType;
    public static Class<?> fourthBindingTypes;
    public static Class<?> framebufferRenderer;
    public static Class<?> fs;
    public static Class<?> highlightTarget;
    public static Class<?> holderClass;
    public static Class<?> holderType;
    public static Class<?> holderValueClass;
    public static Class<?> hotbarEnabled;
    public static Class<?> indexedValueType;
    public static Class<?> itemClass;
    public static Class<?> keyA;
    public static Class<?> keyB;
    public static Class<?> leadingType;
    public static Class<?> legacyResultClass;
    public static Class<?> legacyTarget;
    public static Class<?> linkedClass;
    public static Class<?> linkedType;
    public static Class<?> linkerType;
    public static Class<?> listKey;
    public static Class<?> listOwner;
    public static Class<?> listType;
    public static Class<?> lookupType;
    public static Class<?> mainOwner;
    public static Class<?> memberType;
    public static Class<?> middleType;
    public static Class<?> mobClass;
    public static Class<?> modernTarget;
    public static Class<?> noArgType;
    public static Class<?> o;
    public static Class<?> objectType;
    public static Class<?> optionalScreen;
    public static Class<?> otherOwner;
    public static Class<?> ownerType;
    public static Class<?> pairTarget;
    public static Class<?> pairType;
    public static Class<?> paramType;
    public static Class<?> pickupClass;
    public static Class<?> playerClass;
    public static Class<?> positionResultClass;
    public static Class<?> primaryOwner;
    public static Class<?> primaryScreen;
    public static Class<?> resolverKind;
    public static Class<?> resultAlt;
    public static Class<?> resultClass;
    public static Class<?> resultType;
    public static Class<?> returnClass;
    public static Class<?> rootOwner;
    public static Class<?> scaleParamType;
    public static Class<?> secondBindingTypes;
    public static Class<?> secondaryScreen;
    public static Class<?> seventhBindingTypes;
    public static Class<?> shaderObject;
    public static Class<?> sixthBindingTypes;
    public static Class<?> sortingEnabled;
    public static Class<?> spawnPackets;
    public static Class<?> streamOwner;
    public static Class<?> targetClass;
    public static Class<?> targetEntities;
    public static Class<?> targetItem;
    public static Class<?> targetResultClass;
    public static Class<?> targetType;
    public static Class<?> thirdBindingTypes;
    public static Class<?> transformParamType;
    public static Class<?> valueClass;
    public static Class<?> valueType;
    public static Class<?> vehicleClass;
    public static Class<?> wrapperOwner;

    public static String text(int number) {
        throw new IllegalStateException("hidden string " + number);
    }

    public static String get(int number) {
        throw new IllegalStateException("hidden string " + number);
    }

    public static String cs(int number) {
        throw new IllegalStateException("hidden string " + number);
    }

    public static String string(int number) {
        throw new IllegalStateException("hidden string " + number);
    }

    public static String constantString(int number) {
        throw new IllegalStateException("hidden string " + number);
    }

    public static String lookupString(int number) {
        throw new IllegalStateException("hidden string " + number);
    }

    public static String getConstant(int number) {
        throw new IllegalStateException("hidden string " + number);
    }

    public static int getGuiWidth() {
        return Display.getWidth();
    }

    public static int getGuiHeight() {
        return Display.getHeight();
    }

    public static boolean useDirectGl() {
        return GLContext.getCapabilities().OpenGL30;
    }

    public static int mapKey(int key, int mode) {
        throw new IllegalStateException("hidden key table " + mode);
    }

    public static boolean gtcf(Thread thread, int handle, int frameLength) {
        throw new IllegalStateException("hidden frame check " + handle);
    }

    private Constants() {
    }
}
