package app.linkage;

public class SizedPair extends TripleKey
{
    public SizedPair(int first,int second)
    {
        super(first, 0, second);
    }
}
