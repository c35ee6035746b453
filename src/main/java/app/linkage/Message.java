/*
 * Token with a caller-chosen view code; the private constructor leaves create, which wraps the
 * body attribute in a BaseToken, as the way to build one.
 */
package app.linkage;

public class Message extends Token
{
  private static final long serialVersionUID = 1L;

  private Message(int view, Attribute label, BaseToken body)
  {
    super(view, label, body);
  }

  @Override
  public void accept( Visitor3 v ) throws CompileException
  {
    v.visit(this);
  }

  public static Message create( int view, Attribute label, Attribute body)
  {
    return new Message(view, label, new BaseToken(body));
  }
}
