package app.linkage;

/** The top row of the friends panel; the first commit shows nothing of what it holds. */
class MenuItem3 extends Component2 {
}
