/*
 * Turns SVG line elements, and path elements other than sodipodi arcs, into straight-line draw
 * commands. parse reads two endpoints, either from x1/y1/x2/y2 or from a two-point d path through
 * parsePoints. It transforms them by the parent transform combined with the element's own and
 * passes a TYPE_LINE DrawCommand to the sink. Paths that do not give exactly two points are
 * dropped silently.
 */
package app.linkage;

import java.util.StringTokenizer;

import org.w3c.dom.Element;

public class SvgShapeParser implements ElementFilter {

    @Override
    public void parse(ParseContext e, Element node, ElementSink sink, Transform2D matrix) throws ParseFailure { // 实现接口方法，解析SVG几何图元
        Transform2D local = SvgUtil.parseTransform(node); // 获取当前图元的变换
        Transform2D full = new Transform2D(matrix, local); // 合并父级变换
        float x1, y1, x2, y2; // 声明起点和终点坐标
        if (node.getNodeName().equals("line")) { // 如果是line节点
            // An absent attribute reads as an empty string, which makes Float.parseFloat throw
            // NumberFormatException rather than ParseFailure.
            x1 = Float.parseFloat(node.getAttribute("x1")); // 获取x1
            x2 = Float.parseFloat(node.getAttribute("x2")); // 获取x2
            y1 = Float.parseFloat(node.getAttribute("y1")); // 获取y1
            y2 = Float.parseFloat(node.getAttribute("y2")); // 获取y2
        } else { // 否则解析路径
            String pathstr = node.getAttribute("d"); // 获取path的d属性
            // Only commas and spaces separate tokens: "M 10,20 L 30,40" gives two points, while
            // "M10,20" yields the token M10, which fails to parse and raises ParseFailure.
            StringTokenizer tokenizer = new StringTokenizer(pathstr, ", "); // 分割点坐标
            Polygon dummy = new Polygon(); // 创建临时多边形
            if (parsePoints(dummy, node, tokenizer) != 2) // 解析点坐标
                return;
            x1 = dummy.getPoint(0)[0]; // 起点x
            y1 = dummy.getPoint(0)[1]; // 起点y
            x2 = dummy.getPoint(1)[0]; // 终点x
            y2 = dummy.getPoint(1)[1]; // 终点y
        }
        float[] coords = new float[] { x1, y1, x2, y2 }; // 填充坐标数组
        float[] dstPt = new float[4]; // 目标坐标数组
        // Transforms two x,y pairs from coords into dstPt.
        full.transformPoints(coords, 0, dstPt, 0, 2); // 变换点坐标
        Line shape = new Line(dstPt[0], dstPt[1], dstPt[2], dstPt[3]); // 创建Line对象
        AttributeSet attrs = SvgUtil.parseAttributes(node); // 获取属性集合
        // The recorded attributes hold the untransformed coordinates, such as "10.0", while the
        // Line uses the transformed ones.
        attrs.put("x1", x1 + ""); // 添加x1属性
        attrs.put("x2", x2 + ""); // 添加x2属性
        attrs.put("y1", y1 + ""); // 添加y1属性
        attrs.put("y2", y2 + ""); // 添加y2属性
        DrawCommand obj = new DrawCommand(DrawCommand.TYPE_LINE, shape, attrs, full); // 创建绘图命令
        sink.accept(obj); // 添加到sink
    }

    private static int parsePoints(Polygon dummy, Element node, StringTokenizer tokenizer) // 解析坐标点，返回点数
            throws ParseFailure {
        int i = 0;
        while (tokenizer.hasMoreTokens()) { // 遍历token
            String s = tokenizer.nextToken(); // 获取token
            if (s.equals("L")) // 跳过L
                continue;
            // z ends the list, so points after it are ignored; lowercase l, m or c are not skipped
            // and fail as numbers.
            if (s.equals("z")) // 闭合
                break;
            if (s.equals("M")) // 跳过M
                continue;
            // A curve returns 0, which parse treats as not a line.
            if (s.equals("C")) // 遇到C
                return 0;

            String x = s; // 获取x
            // An x with no following token makes nextToken throw NoSuchElementException, not
            // ParseFailure.
            String y = tokenizer.nextToken(); // 获取y

            try {
                float px = Float.parseFloat(x);
                float py = Float.parseFloat(y);
                dummy.addPoint(px, py); // 添加点
                i++;
            } catch (NumberFormatException e) {
                String id = node.getAttribute("id"); // 获取id
                throw new ParseFailure(id, "Invalid token in points list", e); // 抛出异常
            }
        }

        return i;
    }

    @Override
    public boolean accepts(Element node) { // 判断节点是否需要解析
        if (node.getNodeName().equals("line")) { // line节点
            return true;
        }
        if (!node.getNodeName().equals("path")) { // 非path节点
            return false;
        }
        if ("arc".equals(node.getAttributeNS("http://sodipodi.sourceforge.net/DTD/sodipodi-0.dtd", // 弧线不是直线
                "type"))) { // 弧线不是直线
            return false;
        }
        return true;
    }
}
