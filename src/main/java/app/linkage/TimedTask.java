/*
 * Collects the target's single-argument handler methods marked with MethodHint, grouped by exact
 * event class and sorted by priority, and dispatches events to them. The constructor builds the
 * map once through registerHandlers; invoke runs only the handlers of the event's own class whose
 * priority equals the queried one, while matches tests the event against every filter. The static
 * strings array is shared, and class loading gives it five elements if unset.
 */
package app.linkage;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.jetbrains.annotations.UnmodifiableView;

public class TimedTask
{

	private final Map<Class<? extends Event>, ArrayList<Handler4>> handlersByType;

	private final Predicate<Event>[] filters;

	/**
	 * Registers the methods of the bindings that carry {@link MethodHint}.
	 *
	 * @param target
	 *            The bindings with the annotated methods.
	 * @param filters
	 *            The predicates an event has to pass.
	 */
	public TimedTask(Bindings target, Predicate<Event>... filters)
	{
		// LinkedHashMap keeps event types in the order their first handler was found.
		this.handlersByType = new LinkedHashMap<>();
		this.target = target;
		this.filters = filters;
		registerHandlers();
	}
	public Bindings getTarget()
	{
		return target;
	}

	private static String[] strings;
	/**
	 * Keeps only methods with MethodHint and exactly one parameter assignable to Event. Any
	 * exception during registration is swallowed, leaving whatever was registered up to that
	 * point.
	 */
	private void registerHandlers()
	{

		try
		{
			for (Method method : this.target.getClass().getMethods())
			{
				MethodHint annotation = method.getDeclaredAnnotation(MethodHint.class);

				try
				{
					if (annotation == null || method.getParameterCount() != 1)
					{
						continue;
					}
				} catch (Exception e)
				{
					throw unwrapException(e);
				}

				Class<?> paramType = method.getParameterTypes()[0];
				try
				{
					if (!(Event.class.isAssignableFrom(paramType)))
					{
						continue;
					}
				} catch (Exception e)
				{
					throw unwrapException(e);

				}

				@SuppressWarnings("unchecked")
				Class<? extends Event> eventClazz = (Class<? extends Event>) paramType;

				Invoker repr = Invoker.create(this.target, eventClazz, method);
				Handler4 handler = new Handler4(this, annotation.mode(), annotation.enabled(), repr);

				ArrayList<Handler4> handlers = this.handlersByType.computeIfAbsent(eventClazz, type -> new ArrayList<>());

				handlers.add(handler);
			}

			for (List<Handler4> handlerList : this.handlersByType.values())
			{
				// Each list is sorted once, after every handler has been added.
				handlerList.sort(Comparator.comparing(Handler4::getPriority));
			}
		} catch (Exception ignored)
		{
		}
	}
	public static void setStrings(String[] strings)
	{
		TimedTask.strings = strings;
	}
	/**
	 * Lookup uses the event's exact class, so handlers registered for a supertype do not run. A
	 * handler is skipped when its priority differs from queried, or when it ignores canceled
	 * events and the event is canceled. Returns the same event object.
	 */
	public <T extends Event> T invoke(T event, Priority queried)
	{
		try
		{
			boolean actionable = event instanceof ActionEvent2;
			ArrayList<Handler4> handlerList = this.handlersByType.get(event.getClass());

			try
			{
				if (handlerList == null || handlerList.isEmpty())
				{
					return event;
				}
			} catch (RenderException ex)
			{
				throw unwrapException(ex);
			}
			Cancellable cancellable;
			try
			{
				cancellable = event instanceof Cancellable ? (Cancellable) event : null;
			} catch (RenderException ex)
			{
				throw unwrapException(ex);
			}

			int size = handlerList.size();
			for (int i = 0; i < size; i++)
			{
				Handler4 handler = handlerList.get(i);

				try
				{
					if (!handler.getPriority().equals(queried))
					{
						continue;
					}
				} catch (RenderException ex)
				{
					throw unwrapException(ex);
				}

				try
				{
					if (handler.ignoresCanceled() && cancellable != null)
					{
						try
						{
							if (cancellable.isCanceled())
							{
								continue;
							}
						} catch (RenderException ex)
						{
							throw unwrapException(ex);
						}
					}
				} catch (RenderException ex)
				{
					throw unwrapException(ex);
				}

				handler.invoke(event);
			}

			return event;
		} catch (Throwable throwable)
		{
			throw rethrow(throwable);
		}
	}
	public static String[] getStrings()
	{
		return strings;
	}
	/**
	 * Live view of the registered event types, backed by the map.
	 */
	public @UnmodifiableView Collection<Class<? extends Event>> getTypes()
	{
		return this.handlersByType.keySet();
	}
	static
	{
		if (getStrings() == null)
		{
			setStrings(new String[5]);
		}
	}

	/**
	 * Returns its argument unchanged.
	 */
	private static Exception unwrapException(Exception ex)
	{
		return ex;
	}

	/**
	 * True only if every predicate accepts the event; with no filters the result is true.
	 */
	public boolean matches(Event event)
	{

		try
		{
			for (Predicate<Event> predicate : this.filters)
			{
				try
				{
					if (!predicate.test(event))
					{
						return false;
					}
				} catch (RenderException ex)
				{
					throw unwrapException(ex);
				}
			}
			return true;
		} catch (Throwable throwable)
		{
			throw rethrow(throwable);
		}
	}
	private final Bindings target;

	/**
	 * Throws its argument unchecked through an erased cast, so checked exceptions escape
	 * undeclared.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable cause)
			throws T
	{
		throw (T) cause;
	}

}
