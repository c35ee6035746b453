package app.linkage;

/**
 * Packs a sort into the top byte of an int, with the other fields in the lower three bytes.
 */
public class TypeReference2 { // 类型引用类

    public static final int CLASS_SORT = 0x11; // 类类型
    public static final int PACKAGE_SORT = 0x12; // 包类型
    public static final int METHOD_SORT = 0x16; // 方法类型
    public static final int FIELD_SORT = 0x15; // 字段类型
    public static final int UNINIT_SORT = 0x13; // 未初始化类型
    public static final int STACK_SORT = 0x17; // 堆栈类型
    public static final int PARAM_SORT = 0; // 参数类型
    public static final int ARRAY_SORT = 0x14; // 数组类型
    public static final int BOOLEAN_SORT = 1; // 布尔类型
    public static final int BYTE_SORT = 0x42; // 字节类型
    public static final int CHAR_SORT = 0x43; // 字符类型
    public static final int SHORT_SORT = 0x10; // 短整型类型
    public static final int INT_SORT = 0x49; // 整型类型
    public static final int FLOAT_SORT = 0x47; // 浮点型类型
    public static final int LONG_SORT = 0x4A; // 长整型类型
    public static final int DOUBLE_SORT = 0x45; // 双精度类型
    public static final int OBJECT_SORT = 0x41; // 对象类型
    public static final int MODULE_SORT = 0x40; // 模块类型
    public static final int VOID_SORT = 0x44; // 空类型
    public static final int LOCAL_SORT = 0x46; // 局部变量类型
    public static final int TOP_SORT = 0x48; // 顶部类型
    public static final int ARG_SORT = 0x4B; // 参数类型

    private final int value; // 类型值

    public static TypeReference2 ofSortAndArg(int sort, int state) { // 创建带参数类型引用
        // Arguments are not masked, so values of 256 or more spill into higher bytes;
        // ofMethod(0x100) gives top byte 0x17, which is STACK_SORT.
        return new TypeReference2(sort << 24 | state << 16); // 创建新实例
    }

    public int getArgumentSize() { // 获取参数大小（2字节）
        return (value & 0x00FFFF00) >> 8; // 返回参数大小
    }

    public int getStackSize() { // 获取堆栈大小（1字节）
        return (value & 0x00FF0000) >> 16; // 返回堆栈大小
    }

    public static TypeReference2 ofMethod(int index) { // 创建方法类型引用
        return new TypeReference2(METHOD_SORT << 24 | index << 16); // 创建新实例
    }

    public static TypeReference2 ofStack(int index) { // 创建堆栈类型引用
        return new TypeReference2( // 创建新实例
                STACK_SORT << 24 | index << 8); // 创建新实例
    }

    public int getSizeFromRef() { // 获取尺寸（2字节）带偏移
        return (value & 0x0000FF00) >> 8; // 返回尺寸
    }

    public static TypeReference2 ofSort(int sort) { // 创建类型引用
        return new TypeReference2(BYTE_SORT << 24 | sort << 8); // 创建新实例
    }

    public int getIndex() { // 获取索引（2字节）带偏移
        // The short cast makes values of 0x8000 and above negative, so 0xFFFF reads as -1.
        return (short) ((value & 0x00FFFF00) >> 8); // 返回索引
    }

    public int getValue() { // 获取值
        return value; // 返回值
    }

    public static TypeReference2 ofSortAndData(int sort, int data) { // 创建带数据类型引用
        return new TypeReference2(sort << 24 | data); // 创建新实例
    }

    public int getSizeAlt() { // 获取替代尺寸（2字节）带偏移
        return (value & 0x00FFFF00) >> 8; // 返回替代尺寸
    }

    public TypeReference2(final int type) { // 构造函数
        this.value = type; // 赋值
    }

    public int getSort() { // 获取类型
        // The unsigned shift keeps the sort in 0 to 255 even when the top bit is set.
        return value >>> 24; // 返回类型
    }

    public static TypeReference2 ofBase(int paramSort) { // 创建基本类型引用
        return new TypeReference2(paramSort << 24); // 创建新实例
    }

    public int getDimension() { // 获取维度（1字节）
        return (value & 0x00FF0000) >> 16; // 返回维度
    }

    public static TypeReference2 ofSortIndex(int index) { // 创建索引类型引用
        // Masking to 16 bits keeps the index out of the sort byte.
        return new TypeReference2(SHORT_SORT << 24 | (index & 0xFFFF) << 8); // 创建新实例
    }

    /**
     * start occupies the sort byte, so it decides how write encodes the value.
     */
    public static TypeReference2 ofLocal(int start, int end, int index) { // 创建局部变量类型引用
        return new TypeReference2(
                start << 24 // 创建新实例
                        | end << 16 // 创建新实例
                        | index << 8 // 创建新实例
        );
    }

    public int getLocalIndex() { // 获取索引（1字节）偏移
        // Reads the low byte, which only the constructor and ofSortAndData can set.
        return value & 0xFF; // 返回索引
    }

    /**
     * The top byte chooses the encoding: 2 bytes (sort and the next byte), 3 bytes (sort and the
     * 16 bits below it), 1 byte, or all 4. Unknown sorts throw. For example, ofMethod(3) =
     * 0x16030000 writes the short 0x1603.
     */
    static void write(int res, PathBuilder out) { // 写入路径构建器
        switch (res >>> 24) { // 根据类型写入
        case PARAM_SORT: // 参数类型
        case BOOLEAN_SORT: // 布尔类型
        case METHOD_SORT: // 方法类型
            out.putShort(res >>> 16); // 写入参数类型（2字节）
            return; // 返回
        case SHORT_SORT: // 短整型类型
        case CLASS_SORT: // 类类型
        case PACKAGE_SORT: // 包类型
        case BYTE_SORT: // 字节类型
        case CHAR_SORT: // 字符类型
        case STACK_SORT: // 堆栈类型

        case VOID_SORT: // 空类型
        case DOUBLE_SORT: // 双精度类型

        case LOCAL_SORT: // 局部变量类型
            out.putByteAndShort(res >>> 24, (res & 0x00FFFF00) >> 8); // 写入类型（1字节）和偏移（2字节）
            break; // 退出switch

        case UNINIT_SORT: // 未初始化类型
        case ARRAY_SORT: // 数组类型
        case FIELD_SORT: // 字段类型
            out.putByte(res >>> 24); // 写入类型（1字节）
            break; // 退出switch
        case FLOAT_SORT: // 浮点型类型
        case TOP_SORT: // 顶部类型
        case INT_SORT: // 整型类型
        case LONG_SORT: // 长整型类型
        case ARG_SORT: // 参数类型
            out.putInt(res); // 写入整型（4字节）
            break; // 退出switch
        default:
            throw new IllegalArgumentException(); // 抛出异常
        }
    }

    private static IllegalArgumentException unwrap(IllegalArgumentException e) { // 解包异常
        return e; // 返回异常
    }
}
