package app.linkage;

import java.util.Comparator;

class CandidateComparator implements Comparator<ScoreAccessor> {
        final Board this_ec;
        @Override
        public int compare(ScoreAccessor o1, ScoreAccessor o2) {
            return Double.compare(Config2.toDouble(o1.getValue()), Config2.toDouble(o2.getValue()));
        }

        CandidateComparator(Board ec) {this_ec = ec; }
    }
