/*
 * Builds a list of linker tasks and hook registrations chosen by the value
 * Config3.getCachedValue() returns, and keeps a static platform level. The constructor registers
 * nine base hooks plus either ten extended or two legacy hooks, then adds a DefaultLinker, so that
 * linker comes before anything populate adds. populate then appends a set of linkers picked by the
 * same value, runs runChecks, and only after that marks the instance populated.
 */
package app.linkage;

public class ItemList2 extends CallSiteBootstrap3
{
	private static int platformLevel = 0;
	private boolean populated;

	/**
	 * platformLevel is still 0 when this block runs, so detectPlatform returns 4 and the level
	 * becomes 117; after that detectPlatform returns 0 unless the level is set back to 0.
	 */
	static
	{
		if (detectPlatform() != 0)
		{
			setPlatformLevel(117);
		}
	}

	@Override
	public void populate()
	{
		try
		{
			// The value 13 gets the reflective and legacy pair, any other value below 35 gets six
			// linkers, and 35 or more adds nothing here.
			if (Config3.getCachedValue() != 13)
			{
				if (Config3.getCachedValue() < 35)
				{
					tasks.add(new IndyBootstrap());
					tasks.add(new CallSiteLinker31());
					tasks.add(new CompatLinker());
					tasks.add(new IndirectLinker());
					tasks.add(new FallbackLinker());
					tasks.add(new MethodLinker16());
				}
			}
			else
			{
				tasks.add(new ReflectiveLinker37());
				tasks.add(new LegacyLinker());
			}
		}
		catch (final RenderException re)
		{
			// wrapException hands back the same instance, and the throw skips runChecks and leaves
			// populated false.
			throw wrapException(re);
		}

		runChecks();

		populated = true;
	}

	public static void setPlatformLevel(int level)
	{
		platformLevel = level;
	}

	public ItemList2()
	{
		BaseHookModule.register(Settings.baseHook1);
		BaseHookModule.register(Settings.baseHook2);
		BaseHookModule.register(Settings.baseHook3);
		BaseHookModule.register(Settings.baseHook4);
		BaseHookModule.register(Settings.baseHook5);
		BaseHookModule.register(Settings.baseHook6);
		BaseHookModule.register(Settings.baseHook7);
		BaseHookModule.register(Settings.baseHook8);
		BaseHookModule.register(Settings.baseHook9);

		// The threshold differs from populate: 13 takes the legacy hooks here but the reflective
		// pair there, while 20 takes the extended hooks and the six linkers.
		if (Config3.getCachedValue() > 13)
		{
			BaseHookModule.register(Settings.extendedHook1);
			BaseHookModule.register(Settings.extendedHook2);
			BaseHookModule.register(Settings.extendedHook3);
			BaseHookModule.register(Settings.extendedHook4);
			BaseHookModule.register(Settings.extendedHook5);
			BaseHookModule.register(Settings.extendedHook6);
			BaseHookModule.register(Settings.extendedHook7);
			BaseHookModule.register(Settings.extendedHook8);
			BaseHookModule.register(Settings.extendedHook9);
			BaseHookModule.register(Settings.extendedHook10);
		}
		else
		{
			BaseHookModule.register(Settings.legacyHook1);
			BaseHookModule.register(Settings.legacyHook2);
		}

		tasks.add(new DefaultLinker());
	}

	public boolean isPopulated()
	{
		return populated;
	}

	public static int getPlatformLevel()
	{
		return platformLevel;
	}

	// 4 while no platform level has been set, otherwise 0
	public static int detectPlatform()
	{
		final int level = getPlatformLevel();

		try
		{
			if (level == 0)
			{
				return 4;
			}

			return 0;
		}
		catch (final RenderException re)
		{
			throw wrapException(re);
		}
	}

	private static RenderException wrapException(final RenderException re)
	{
		return re;
	}
}
