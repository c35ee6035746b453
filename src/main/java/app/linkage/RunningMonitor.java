package app.linkage;

/** The overlay a segment panel shows over itself while its task runs; it is switched off when replaced. */
public class RunningMonitor extends Component2 {
}
