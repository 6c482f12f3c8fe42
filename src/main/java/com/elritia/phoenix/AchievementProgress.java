package com.elritia.phoenix;

import java.io.Serializable;

/**
 * One achievement's progress: mType 0 is a standard achievement (0 or 1 of 1 step), 1 an
 * incremental one. Saved per player with ObjectOutputStream.
 */
public class AchievementProgress implements Serializable
{
	private static final long serialVersionUID = 1L;

	public int mType;
	public int mCurrentStep;
	public int mTotalStep;
}
