package app.linkage;

import java.awt.Color;
import java.util.Collections;
import java.util.HashSet;

public class RedHighlight extends HighlightBase{

	@Override
	public float getWidthFactor() {
		return .5f;
	}

	@Override
	public float getHeightFactor() {
		return .25f;
	}

	public RedHighlight() {
		super(new HashSet(Collections.singletonList(Constants.highlightTarget)), new Color(255, 0, 0));
	}

}
