/*
 * A declaration node holding a slash-joined path string, modifiers, a position and an arity, with
 * a TextNode label as its attribute. joinPath and appendPath build the string by walking a token
 * and its parent chain, so the path-based constructor turns a token chain into text such as a/b/c.
 * copyWithOffset clones a declaration at a shifted position and links it to a new path.
 */
package app.linkage;

public class QualifiedName extends BaseToken implements Describable2 {
  
    protected String qualifiedName;
    protected int modifiers;
    protected int position;
    protected int arity;
    
    public int getModifiers() {
        return modifiers;
    }
    public int getArity() {
        return arity;
    }
    public int getPosition() {
        return position;
    }
    /**
     * Appends each node's text from the start node up through its parents, recursing into
     * BaseToken attributes and skipping other kinds, with the separator between nodes but not
     * after the last; for example nodes holding a, b and c give a/b/c.
     */
    private static void appendPath(StringBuilder sb, BaseToken node, char separator) {
    
        Attribute attr;
        while (true) {
            attr = node.getAttribute();
            if(attr instanceof TextNode)
                sb.append(((TextNode)attr).getText());
            else if (attr instanceof BaseToken)
                appendPath(sb, (BaseToken)attr, separator);
            
            node = node.getParent();
            
            if (node == null)
                return;
            sb.append(separator);
        }
    }

    public static String joinPath(BaseToken path, char separator) {
    
        StringBuilder sb;
        
        try {
            // A null path yields null rather than an empty string.
            if (path == null)
                return null;
                
        }
        catch (RenderException ex) {
            throw ex;
        }
        
        sb = new StringBuilder();
        appendPath(sb, path, separator);
        return sb.toString();
    }    
    public QualifiedName copyWithOffset(TextNode content, int offset, Attribute newPath) {
        QualifiedName result;
        
        // The copy keeps the modifiers and the name string and moves the position by offset, but
        // its arity starts at -1 because it is not copied.
        result = new QualifiedName(modifiers, position + offset);
        result.qualifiedName = qualifiedName;
        result.setAttribute(content);
        link(result, newPath);
        return result;
    }
    
  public QualifiedName(BaseToken path, int position) {
        super(null);
        this.modifiers = 307; 
        this.position = position;
        this.arity = -1;
        this.qualifiedName = joinPath(path, '/');
      }
    public QualifiedName(int modifiers, String path, int position, int arity, TextNode label) {
        super(null);
        this.modifiers = modifiers;
        this.position = position;
        this.arity = arity;
        this.qualifiedName = path; 
        setAttribute(label);
        link(this, (Attribute) null);
      }
    public QualifiedName(int modifiers, int position) {
        super(null);
        this.modifiers = modifiers;
        this.position = position;
        this.arity = -1;
        this.qualifiedName = null;
    }
    /**
     * Despite its name, returns the parent's attribute, or null when there is no parent.
     */
    public Attribute getFirstChild() {
        BaseToken next;
        
        try {
            next = getParent();
            if(next != null)
                return next.getAttribute();
            return null;
        }
        catch (RenderException ex) {
            throw ex;
        }
    }
    
    public void shiftPosition(int value) {
        position += value;
    }
    
    public void setQualifiedName(String value) {
        qualifiedName = value;
    }
    
    public void setArity(int value) {
        arity = value;
    }
    
    public String getQualifiedName() {
        return qualifiedName;
    }
    
    public void setLeaf(TextNode label) {
        setAttribute(label);
    }
    
    /**
     * Throws ClassCastException if the attribute was set to something other than a TextNode.
     */
    public TextNode getLeaf() {
        return (TextNode) getAttribute();
    }
  @Override
  public void accept(Visitor3 visitor) throws CompileException {
      visitor.visit(this);
  }
  @Override
  public String describe() {
      return "decl";
  }
  private static final long serialVersionUID = 1L;
}
