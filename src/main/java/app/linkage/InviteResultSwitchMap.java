/*
 * Builds a table from each InviteResult constant's ordinal to a fixed case number from 1 to 5, so
 * a switch can branch on these numbers whatever the constants' declared order.
 */
package app.linkage;

/**
 * Maps each InviteResult constant to its case number in switch statements.
 */
class InviteResultSwitchMap
{
	/**
	 * Sized from values() so every constant has a slot. A constant whose field is missing at run
	 * time is skipped by its catch, and its slot stays 0.
	 */
	static final int[] caseIndex = new int[InviteResult.values().length];
	
	static
	{
		try
		{
			caseIndex[InviteResult.SUCCESS.ordinal()] = 1;
		}
		catch( NoSuchFieldError e ) {}
		
		try
		{
			caseIndex[InviteResult.TOO_MANY_INVITES.ordinal()] = 2;
		}
		catch( NoSuchFieldError e ) {}
		
		try
		{
			caseIndex[InviteResult.NOT_ONLINE.ordinal()] = 3;
		}
		catch( NoSuchFieldError e ) {}
		
		try
		{
			caseIndex[InviteResult.ALREADY_INVITED.ordinal()] = 4;
		}
		catch( NoSuchFieldError e ) {}
		
		try
		{
			caseIndex[InviteResult.FAILED.ordinal()] = 5;
		}
		catch( NoSuchFieldError e ) {}
	}
}
