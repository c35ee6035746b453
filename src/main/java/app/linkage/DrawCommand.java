/*
 * Holds one drawing operation: a command kind from the TYPE_ constants, the geometry, its
 * attributes and the transform in force. SvgShapeParser builds TYPE_LINE commands from SVG
 * elements and passes them to an ElementSink. Only the constructor sets the fields, and there are
 * no setters.
 */
package app.linkage;

public class DrawCommand { // 绘图命令类

    public static final int TYPE_MOVE = 1; // 移动命令
    public static final int TYPE_LINE = 2; // 画线命令
    public static final int TYPE_CLOSE = 3; // 关闭路径命令
    public static final int TYPE_CURVE = 4; // 曲线命令
    public static final int TYPE_ARC = 5; // 弧线命令

    private int type; // 命令类型
    private Context3 geometry; // 几何体
    private AttributeSet attributes; // 属性集合
    private Transform2D matrix; // 变换矩阵

    public DrawCommand(int type, Context3 geometry, AttributeSet attributes, // 构造函数
            Transform2D matrix) {
        super();
        this.geometry = geometry; // 赋值几何体
        this.attributes = attributes; // 赋值属性
        this.type = type; // 赋值类型
        this.matrix = matrix;
    }

    public int getType() { // 获取类型
        return type;
    }

    public Transform2D getMatrix() {
        return matrix;
    }

    public Context3 getGeometry() { // 获取几何体
        return geometry;
    }

    public AttributeSet getAttributes() { // 获取属性
        return attributes;
    }
}
