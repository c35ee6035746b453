/*
 * Turns a stored name and value into a kind-35 pair token attached to the given token, then emits
 * it either through a TokenWriter, which then ends the message, or into a TokenBuffer as an
 * attribute.
 */
package app.linkage;

class MessageWriter implements TokenEmitter {
	final Context source;
	final String name;
	final String value;

	MessageWriter(Context source, String name, String value) {
		this.source = source;
		this.name = name;
		this.value = value;
	}

	@Override
	public void writeTo(TokenWriter writer, BaseToken token) throws CompileException {
		AttachedMessage message = AttachedMessage.create(
            Token.ofPair(
                35, 
                new TextNode(this.name), 
                new ValueHolder(this.value)
            ), 
            token
        );
		message.accept(writer);
		writer.endMessage();
	}

	@Override
	public void writeToBuffer(TokenBuffer buffer, CodeBuilder builder, BaseToken token) throws CompileException {
		buffer.addAttribute((Attribute)AttachedMessage.create(
            Token.ofPair(
                35, 
                new TextNode(this.name), 
                new ValueHolder(this.value)
            ), 
            token
        ));
		// The attribute is added first and then closed, matching writeTo's accept-then-end order.
		buffer.closeAttribute();
	}
}
