/*
 * Token built with the fixed code 0x43 whose body attribute is wrapped in a BaseToken; it also
 * carries a message Slot that starts null until setMessage is called.
 */
package app.linkage;

public class AttachedMessage extends Token
{
  private static final long serialVersionUID = 1L;

  private AttachedMessage(Attribute label, BaseToken body)
  {
    super(0x43, label, body);
  }

  private Slot message = null;

  public Slot getMessage()
  {
    return message;
  }


  public static AttachedMessage create( Attribute label, Attribute body)
  {
    return new AttachedMessage(label, new BaseToken(body));
  }

  @Override
  public void accept( Visitor3 v ) throws CompileException
  {
    v.visit(this);
  }

  public void setMessage( Slot message )
  {
    this.message = message;
  }
}
