package app.linkage;

/** A panel whose bars and foldable rows keep it as their owner. */
public class Container extends Component2 {
}
