/*
 * Reads and writes a class-file attribute named ModuleHashes. Its layout is a module-name pool
 * index and a two-byte entry count, then, for each entry, a module pool index, a two-byte hash
 * length and that many hash bytes. read parses this layout from a ClassReader into a new instance,
 * and write emits the public fields back in the same layout.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.List;

public final class ModuleHashesAttribute extends CustomAttribute { // ModuleHashes属性
    public String moduleName; // 模块名称
    public List<String> moduleNames; // 哈希模块名称列表
    public List<byte[]> hashes; // 哈希字节数组列表

    /**
     * write then reports zero entries, since moduleNames is null.
     */
    public ModuleHashesAttribute() { // 无参构造函数
        this(null, null, null); // 调用带参构造函数
    }

    public ModuleHashesAttribute(String moduleName,
            List<String> moduleNames,
            List<byte[]> hashes) { // 带参构造函数
        super("ModuleHashes"); // 调用父类构造函数
        this.moduleName=moduleName; // 赋值模块名称
        this.moduleNames=moduleNames; // 赋值哈希模块名称列表
        this.hashes=hashes; // 赋值哈希字节数组列表
    }

    @Override
    protected CustomAttribute read(ClassReader cr, int off, int len, char[] buf, int codeOff,
            NodeData[] labels) { // 读取ModuleHashes属性

        int currentOffset=off; // 当前偏移量
        String moduleName=cr.readUTF8(currentOffset, buf); // 读取模块名称
        // Each pool reference is a two-byte index, so the cursor moves by 2 after every such read.
        currentOffset+=2; // 偏移量增加2字节
        int count=cr.readUnsignedShort(currentOffset); // 读取哈希数量
        currentOffset+=2; // 偏移量增加2字节

        List<String> moduleNames=new ArrayList<>(count); // 创建哈希模块名称列表
        List<byte[]> hashes=new ArrayList<>(count); // 创建哈希字节数组列表

        for(int i=0; i < count; ++i) { // 遍历读取哈希信息

            String name=cr.readModuleName(currentOffset, buf); // 读取哈希模块名称
            currentOffset+=2; // 偏移量增加2字节
            moduleNames.add(name); // 添加到哈希模块名称列表

            int hashLength=cr.readUnsignedShort(currentOffset); // 读取哈希长度
            currentOffset+=2; // 偏移量增加2字节
            // A length of 32, for example, reads 32 single bytes and leaves the cursor 36 past the
            // entry start, counting the two 2-byte fields.
            byte[] hash=new byte[hashLength]; // 创建哈希字节数组

            for(int j=0; j < hashLength; ++j) { // 读取哈希字节
                hash[j]=(byte)cr.readByte(currentOffset); // 读取单个字节
                ++currentOffset; // 偏移量增加1字节
            }

            hashes.add(hash); // 添加到哈希字节数组列表
        }

        return new ModuleHashesAttribute(moduleName, moduleNames, hashes); // 返回ModuleHashesAttribute对象
    }

    /**
     * 将ModuleHashes属性写入PathBuilder
     * @return 包含属性的PathBuilder
     */
    @Override
    protected PathBuilder write(ClassEmitter owner, byte[] code, int len, int maxStack,
            int maxLocals) { // 写入ModuleHashes属性

        PathBuilder bb=new PathBuilder(); // 创建PathBuilder

        bb.putShort(owner.newUtf8(moduleName)); // 写入模块名索引

        if(moduleNames == null) { // 如果哈希名称为空
            bb.putShort(0); // 写入0
            return bb; // 返回PathBuilder
        }

        int count=moduleNames.size(); // 获取哈希总数

        bb.putShort(count); // 写入哈希数量

        // hashes is paired with moduleNames by index, so it needs at least count elements; any
        // extra ones are not written.
        for(int i=0; i < count; ++i) { // 遍历所有哈希条目

            String name=moduleNames.get(i); // 获取模块名称
            byte[] hash=hashes.get(i); // 获取哈希字节数组
            bb.putShort(owner.newModule(name)).putShort(hash.length).putBytes(hash, 0, hash.length); // 写入模块索引、哈希长度和哈希内容
        }

        return bb; // 返回PathBuilder
    }
}
