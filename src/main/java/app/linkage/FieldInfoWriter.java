/*
 * Gathers one field's class-file data and serializes it as a field_info entry. The constructor
 * turns the name, descriptor, signature and constant value into constant-pool indexes at once. The
 * visit methods and addAttribute then grow the annotation and attribute chains. computeSize
 * returns the byte length, and putFieldInfo writes the same pieces in the same order, so the two
 * must change together.
 */
package app.linkage;

final class FieldInfoWriter extends FieldVisitorBase { // 字段信息写入器
    private final ConstantPool pool; // 常量池
    private final int access; // 访问修饰符
    private final int name; // 字段名索引
    private final int desc; // 描述符索引

    /**
     * Zero means no constant: class-file pool indexes start at 1, so a real entry is never 0. The
     * same holds for signature.
     */
    private int value; // 常量值索引
    private int signature; // 签名索引
    private AnnotationWriter anns; // 可见注解
    private AnnotationWriter hiddenAnns; // 不可见注解
    private AnnotationWriter typeAnns; // 可见类型注解
    private AnnotationWriter hiddenTypeAnns; // 不可见类型注解
    private CustomAttribute  attrs; // 自定义属性

    FieldInfoWriter(ConstantPool pool, int access, String name, String desc, String sig, Object value) { // 构造函数

        super(589824); // 调用父类构造
        this.pool = pool; // 赋值常量池
        this.access = access; // 赋值访问修饰符
        this.name = pool.newUtf8(name); // 获取字段名索引
        this.desc = pool.newUtf8(desc); // 获取描述符索引
        if(sig != null){ // 有签名
            this.signature = pool.newUtf8(sig); // 获取签名索引
        }
        if(value != null) { // 有常量值
            this.value = pool.newConstant(value).index; // 获取常量值索引
        }
    }

    @Override
    public DelegatingVisitor visitAnnotation(String desc, boolean visible) { // 访问注解

        if(visible) { // 可见注解
            // The previous visible writer is passed to create, and the result becomes the stored
            // head, which is also returned for the caller to fill in.
            this.anns=AnnotationWriter.create(this.pool, desc, this.anns); // 创建注解写入器
            return this.anns; // 返回注解写入器
        }
        this.hiddenAnns = AnnotationWriter.create(this.pool, desc, this.hiddenAnns); // 创建不可见注解写入器
        return this.hiddenAnns; // 返回不可见注解写入器
    }

    @Override
    public DelegatingVisitor visitTypeAnnotation(int typeRef, PathCode typePath, String desc, boolean visible) { // 访问类型注解

        if(visible) { // 可见类型注解
            this.typeAnns=AnnotationWriter.create(this.pool, typeRef, typePath, desc, this.typeAnns); // 创建类型注解写入器
            return this.typeAnns; // 返回类型注解写入器
        }
        this.hiddenTypeAnns = AnnotationWriter.create(this.pool, typeRef, typePath, desc, this.hiddenTypeAnns); // 创建不可见类型注解写入器
        return this.hiddenTypeAnns; // 返回不可见类型注解写入器
    }

    @Override
    public void addAttribute(CustomAttribute attr) { // 添加自定义属性
        // Prepends, so the chain lists attributes newest first.
        attr.next=this.attrs; // 设置下一个属性
        this.attrs=attr; // 设置属性
    }

    final void collectAttributes(CustomAttributeSet set) { // 将自定义属性链加入集合
        set.addAttributes(this.attrs);
    }

    @Override
    public void visitEnd() {} // 访问结束

    int computeSize() { // 计算大小
        // The fixed part is access, name, descriptor and attribute count, at two bytes each.
        int size = 8; // 基础大小
        if(this.value != 0) { // 有常量值
            this.pool.newUtf8("ConstantValue"); // 添加常量池记录
            // A ConstantValue attribute is a 2-byte name index, a 4-byte length and a 2-byte value
            // index; its name is also registered in the pool here.
            size += 8; // 增加大小
        }
        size += CustomAttribute.headerSize(this.pool, this.access, this.signature); // 添加头部大小
        size += AnnotationWriter.annotationsSize(this.anns, this.hiddenAnns, this.typeAnns, this.hiddenTypeAnns); // 添加注解大小

        if(this.attrs != null) { // 有自定义属性
            size += this.attrs.computeSize(this.pool); // 添加属性大小
        }
        return size; // 返回大小
    }

    void putFieldInfo(PathBuilder out) { // 写入字段信息

        // Before class-file version 49 the synthetic mark is written as an attribute, so bit 4096
        // is masked out of the stored flags; for example, access 0x1001 at version 48 is written
        // as 0x0001.
        boolean useSynth = this.pool.getVersion() < 49; // 是否使用合成属性
        int mask = useSynth ? 4096 : 0; // 计算掩码

        out.putShort(this.access & ~mask).putShort(this.name).putShort(this.desc); // 写入访问修饰符、字段名、描述符

        // The count must match exactly what the writes below emit, including whatever writeHeader
        // and putAnnotations produce for the flags, the signature and each non-null chain.
        int attrCount = 0; // 属性计数
        if(this.value != 0) { // 有常量值
            ++attrCount; // 增加属性计数
        }
        if(((this.access & 4096) != 0) && useSynth) { // 合成字段
            ++attrCount; // 增加属性计数
        }
        if(this.signature != 0) { // 有签名
            ++attrCount; // 增加属性计数
        }
        if((this.access & 131072) != 0) { // 带0x20000访问标志
            ++attrCount; // 增加属性计数
        }

        if(this.anns != null) { // 有可见注解
            ++attrCount; // 增加属性计数
        }

        if(this.hiddenAnns != null) { // 有不可见注解
            ++attrCount; // 增加属性计数
        }

        if(this.typeAnns != null) { // 有可见类型注解
            ++attrCount; // 增加属性计数
        }

        if(this.hiddenTypeAnns != null) { // 有不可见类型注解
            ++attrCount; // 增加属性计数
        }

        if(this.attrs != null) { // 有自定义属性
            attrCount += this.attrs.count(); // 增加属性计数
        }
        out.putShort(attrCount); // 写入属性数量
        if(this.value != 0) { // 有常量值
            // The length 2 covers the single pool index that follows.
            out.putShort(this.pool.newUtf8("ConstantValue")).putInt(2).putShort(this.value); // 写入常量值
        }

        CustomAttribute.writeHeader(this.pool, this.access, this.signature, out); // 写入头部属性

        AnnotationWriter.putAnnotations(this.pool, this.anns, this.hiddenAnns, this.typeAnns, this.hiddenTypeAnns, out); // 写入注解

        if(this.attrs != null) { // 有自定义属性
            this.attrs.writeAll(this.pool, out); // 写入所有属性
        }
    }
}
