package app.linkage;

import java.util.Comparator;

class CandidateComparator implements Comparator<ScoreAccessor> {
        final Config4 this_ec;
        @Override
        public int compare(ScoreAccessor o1, ScoreAccessor o2) {
            return Double.compare(Config2.toDouble(o1.getValue()), Config2.toDouble(o2.getValue()));
        }

        CandidateComparator(Config4 ec) {this_ec = ec; }
    }
