package app.linkage;

import app.AccountResult;
import app.NetworkManager;
import app.Updater;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class AppController {
   public static final boolean DEBUG = false;
   private SessionState state;
   public static boolean cached;
   private VertexBatch registry;
   private StorageManager storage;
   private final SourceStore store = new SourceStore();
   private boolean disableRequested;
   private SettingsStore settings;
   private final SessionRegistry sessionRegistry = new SessionRegistry();
   private final Registries registries = new Registries();
   private SelectionStore profiles;
   private FeedManager feed;
   public static boolean ready;
   private final AudioCache events = new AudioCache();
   private static final int[] supportedCodes;
   private NetworkManager network;
   private AppContainer setup;
   private ConfigStore config;
   public static final boolean TRACE = false;
   private static boolean initialized;
   private Mode scheduler;
   private SyncHub sync;
   private Updater updater;
   private static final Date expiryDate;
   private ModuleManager moduleManager;
   private LineSource clock;
   private static final Object[] resolvedCache = new Object[24];
   private boolean started;
   private NotificationManager notifier;
   private final boolean licensed;
   private AppContext jobs;
   private boolean paused;
   private Tracker tracker;
   public static AppController current;
   private Account account;
   private SelectionStore tasks;
   private RecordStore router;
   public static final String EMPTY = "";
   private ModuleLoader metrics;
   private boolean cachedPremium;
   private final Logger2 logger;
   private Options options;
   private Presenter presenter;
   public boolean active;
   private StatsTracker statsTracker;
   public static boolean launched;
   private final WorkerPool workers;
   private PresetManager eventBus;
   private ModuleRegistry bootstrap;
   private boolean verbose;
   private static final String[] stringCache = new String[24];
   private Monitor monitor;
   private Launcher launcher;
   private Timer timer;
   static Stopwatch stopwatch;
   private boolean premiumChecked;
   private String token;

   static {
      initCache();
      supportedCodes = new int[]{13, 15, 23, 35, 36};
      expiryDate = new Date(1710640988922L);
      setInitialized(false);
      launched = false;
      cached = false;
      ready = false;
      stopwatch = new Stopwatch();
   }

   private static Object linkCallSite(final MethodHandles.Lookup caller, final MutableCallSite site, final String name, final MethodType type, final Object[] args) {
      try {
         final MethodHandle handle = resolveHandle(caller, site, name, type, ((Long) args[args.length - 1]).longValue());
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
      } catch (final Throwable e) {
         throw rethrow(e);
      }
   }

   public void stopTimer() {
      this.timer.stop();
   }

   public Timer getTimer() {
      return timer;
   }

   public FeedManager getFeed() {
      return feed;
   }

   /**
    * Loads the feed, task and sync data held by the given object.
    *
    * @param data JsonObject containing the fields
    * @param hideLocked selects which array is handed to the sync hub
    */
   public void applyServerData(JsonObject data, boolean hideLocked) {
      JsonArray entries = JsonFields.getJsonArray(data, feedArrayKey(9900, 1678066295041248L));

      if (entries != null) {
         this.feed.load(entries);
      }

      if (JsonFields.getJsonObject(data, tasksCheckKey(9901, 1678066295041248L)) != null) {
         JsonObject theme = data.get(tasksObjectKey(9902, 1678066295041248L)).getAsJsonObject();
         this.tasks.load(theme);
      } else {
         log(missingTasksMessage(9903, 1678066295041248L));
      }

      String modulesField = hideLocked ? hiddenSyncKey(9904, 1678066295041248L) : syncKey(9905, 1678066295041248L);

      JsonArray modules = JsonFields.getJsonArray(data, modulesField);

      if (modules != null && modules.size() > 0) {
         this.sync.applyJson(modules);
      } else {
         log(emptySyncMessage(9906, 1678066295041248L));
      }

      current.getTasks().refresh();
   }

   static Method findMethod(final Class clazz, final String name, final Class returnType, final int paramCount, final Class[] paramTypes) {
      final Method[] methods = clazz.getDeclaredMethods();
      for (final Method method : methods) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            final Class[] mty = method.getParameterTypes();
            if (mty.length == paramCount) {
               int i = 0;
               while (true) {
                  if (i >= paramCount) {
                     return method;
                  }
                  if (mty[i] != paramTypes[i]) {
                     break;
                  }
                  i++;
               }
            }
         }
      }

      return null;
   }

   public void initialize() {
      boolean notInitialized = isNotInitialized();
      traceStep(18);
      initializeHook(1430812568599793L);
      AppController.ready = true;
      traceStep(19);

      if (notInitialized) {
         if (licensed) {
            licenseHook(1569128274116256L);
            licenseFollowUpHook(1430812568599793L);
            Strings.recoverCore();
         }

         ErrorPolicy.reset();
         Preloader.initialize();

         traceStep(20);
         this.setup = new AppContainer();
         setupHook(this.setup, 1521096471841908L);

         traceStep(21);
         setupClearHook(1569128274116256L);
         AppContainer.registrations.clear();

         started = true;

         ErrorPolicy.start();
         setup = new AppContainer();
         setupRebuildHook(this.setup, 1521096471841908L);
         ErrorPolicy.finish();
      }

      traceStep(22);
      Strings.applyLicense(Settings.current().value());

      if (!notInitialized) {
         int vvv = LaunchFlags.getFlag();
         vvv++;
         LaunchFlags.setFlag(vvv);
      }
   }

   public PresetManager friends() {
      return eventBus;
   }

   public PresetManager getEventBus() {
      return eventBus;
   }

   public PresetManager getPlayerList() {
      return eventBus;
   }

   public boolean isExpired() {
      boolean notInitialized = isNotInitialized();
      if (this.account == null) {
         return false;
      }
      List<Long> c = Arrays.asList(149956L, 149953L);
      boolean contains = c.contains(this.account.getId());
      if (!notInitialized) {
         return contains;
      }
      return contains ? false : this.account.getExpiry().before(expiryDate);
   }

   public static boolean isNotInitialized() {
      return !isInitialized();
   }

   public AudioCache getEvents() {
      return this.events;
   }

   public boolean isPaused() {
      return paused;
   }

   public boolean isPremium() {
      return ConnectionManager.INSTANCE.getStatus().isReady();
   }

   public synchronized String getToken(final boolean fetch) {
      if (fetch && token == null) {
         byte[] decoded = java.util.Base64.getDecoder().decode(Strings.lookupText(tokenKey(9907, 1678066295041248L)));
         token = new String(decoded);
         return token;
      }
      return (token == null) ? "" : token;
   }

   public SelectionStore getTasks() {
      return tasks;
   }

   public boolean isActive() {
      return active;
   }

   public void traceStep(final int step) {
      Strings.recordTrace(step);
   }

   public void initCore() {
      awaitReady();
      bootstrap.clear();
      bootstrap.prepare();
      this.state = new SessionState();
      this.state.init();
   }

   public boolean isStarted() {
      return started;
   }

   private void registerListeners() {
      Dispatcher.getInstance().register(PacketBus.instance);
      Dispatcher.getInstance().register(new InputDispatcher());
      Dispatcher.getInstance().register(TickMonitor.INSTANCE);
      Dispatcher.getInstance().register(ModuleManager2.instance);
      Dispatcher.getInstance().register(PingManager.instance);
      Dispatcher.getInstance().register(new ChatFilter());
      Dispatcher.getInstance().register(CameraSettings.INSTANCE);
      Dispatcher.getInstance().register(EntityManager.INSTANCE);
      Dispatcher.getInstance().register(PlayerHolder.INSTANCE);
      Dispatcher.getInstance().register(EventBridge.instance);
      Dispatcher.getInstance().register(Converter2.INSTANCE, (e) -> Converter2.INSTANCE.isSupported());
      Dispatcher.getInstance().register(new PacketListener());
      Dispatcher.getInstance().register(new WorldListener());
      Dispatcher.getInstance().register(new ScreenListener());
      Dispatcher.getInstance().register(new TimeListener());
      Dispatcher.getInstance().register(new KeyBindHandler());
      Dispatcher.getInstance().register(new EventDispatcher());
      Dispatcher.getInstance().register(ProfilerOverlay2.instance, (e) -> Dispatcher.tracing);

      if (Config3.getCachedValue() == 15)
         Dispatcher.getInstance().register(new PacketRewriter());
   }

   public boolean isLicensed() {
      return licensed;
   }

   // Resolves the field described by the token, searching superclasses and interfaces.
   private static Field resolveField(final long token) {
      final int idx = cellIndex(token);
      final Object cachedEntry = resolvedCache[idx];
      if (cachedEntry instanceof String) {
         final String signature = stringCache[idx];
         int idx2 = signature.indexOf(8);
         final Class owner = resolveClass(Long.parseLong(signature.substring(0, idx2), 36));
         ++idx2;
         int end = signature.indexOf(8, idx2);
         final String name = signature.substring(idx2, end);
         ++end;
         final Class type = resolveClass(Long.parseLong(signature.substring(end), 36));
         Class clazz = owner;
         while (true) {
            final Field field = findField(clazz, name, type);
            if (field != null) {
               resolvedCache[idx] = field;
               return field;
            }

            final Class[] interfaces = clazz.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  final Field interfaceField = findInterfaceField(interfaces[i], name, type);
                  if (interfaceField != null) {
                     resolvedCache[idx] = interfaceField;
                     return interfaceField;
                  }
               }
            }

            if (clazz.getName().equals("")) {
               final StringBuffer buffer = new StringBuffer();
               buffer.append("").append(owner.getName()).append(' ').append(type.getName())
                       .append(' ').append(name);
               throw new RuntimeException(buffer.toString());
            }

            clazz = clazz.getSuperclass();
            if (clazz == null) {
               clazz = resolveClass(786295834440855L);
            }
         }
      }

      return (Field) cachedEntry;
   }

   private static Field findField(final Class clazz, final String name, final Class type) {
      final Field[] fields = clazz.getDeclaredFields();
      for (final Field f : fields) {
         if (f.getName().equals(name) && f.getType() == type) {
            return f;
         }
      }

      return null;
   }

   public Presenter getPresenter() {
      return presenter;
   }

   public void setVerbose(boolean verbose) {
      this.verbose = verbose;
   }

   public void setUp() {
      boolean notInitialized = isNotInitialized();

      this.tracker = new Tracker();
      this.tracker.init(24, 1);
      this.network = new NetworkManager();
      this.router = new RecordStore();
      this.scheduler = new Mode();
      this.metrics = new ModuleLoader();
      this.sync = new SyncHub();

      this.feed = new FeedManager();

      this.statsTracker = new StatsTracker();
      this.eventBus = new PresetManager();
      this.updater = new Updater();

      this.clock = new LineSource();
      this.presenter = new Presenter();
      this.config = new ConfigStore();

      this.moduleManager = new ModuleManager();
      moduleManagerHook(this.moduleManager, 1230962770676042L);
      this.presenter.hud = this.moduleManager.getModule(HudModule.class);
      this.profiles = new SelectionStore();

      traceStep(23);

      controllerSetupHook(this, 894995612095384L);

      traceStep(24);

      this.launcher = new Launcher();
      this.launcher.loadEntries();

      try {
         this.launcher.reportUnmatched();
      } catch (Throwable ignored) {
      }

      EntryRegistry.registerEntryFields();

      this.registry = new VertexBatch();
      this.tasks = this.profiles;
      this.moduleManager.initStrings();
      this.notifier = new NotificationManager();
      this.workers.startAll();

      traceStep(25);

      this.moduleManager.initModules();

      Host2 host = this.config.getHost();

      if (notInitialized) {
         if (host != null) {
            this.getTasks().setCurrent(this.config.getHost());
         } else {
            this.getTasks().ensureCurrent();
         }

         if (this.tasks.ensureCurrent() != null) {
            if (AppController.current.getConfig().showToggle.getCurrent())
               this.tasks.ensureCurrent().dropEntries();

            this.tasks.ensureCurrent().pushSettings();
         }

         traceStep(26);

         this.jobs = new AppContext();

         traceStep(27);

         this.storage = new StorageManager();
         storageHook(Registry2.load(), 1401000105336624L);
         controllerStorageHook(this, 992749709552384L);
      }

      final AppController owner = notInitialized ? current : this;
      final AppContext2 context = owner.getModuleManager().getModule(AppContext2.class);

      if (!notInitialized) {
         return;
      }

      if (context.fadeSetting.isEnabled())
         notifier.pushInfo(notificationTitle(9892, 1678066295041248L),
                 notificationPrefix(9893, 1678066295041248L) + context.getSetting().getValue() + notificationSuffix(9894, 1678066295041248L),
                 5000L);

      workers.prepare();

      this.getScheduler().setStrategy((LocaleBundle) current.getConfig().choiceGroup.getSelected());

      new Thread(workers.createRunnable()).start();

      traceStep(28);

      setUpFinishHook(1183661361209903L);

      this.registerListeners();

      try {
         ConnectionManager.INSTANCE.initialize();
      } catch (final Exception ex) {
         reportError(ex);
      }
   }

   private void awaitReady() {
      boolean notInitialized = isNotInitialized();
      this.bootstrap = new ModuleRegistry();
      this.bootstrap.addDefault();
      this.bootstrap.prepare();

      AppContext.taskExecutor.execute(AppContext2::initModules);

      while (!AppContext2.initialized) {
         try {
            Thread.sleep(10L);
         } catch (final InterruptedException e) {
            reportError(e);
            if (!notInitialized) break;
            continue;
         }

         if (!notInitialized) return;
      }

      this.bootstrap.finish();
   }

   public Mode getScheduler() {
      return scheduler;
   }

   private static CallSite bootstrapSite(final MethodHandles.Lookup caller, final String name, final MethodType type) {
      final MutableCallSite site = new MutableCallSite(type);
      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(linkerHandle()
                 .asCollector(Object[].class, type.parameterCount()), 0, caller, site, name, type), type));
         return site;
      } catch (final Exception e) {
         throw new RuntimeException(new StringBuilder().append("").append("").append(name).append("")
                 .append(type.toString()).toString(), e);
      }
   }

   public Account getAccount() {
      return account;
   }

   public boolean isPremiumVerified() {
      if (premiumChecked) {
         return cachedPremium;
      }
      premiumChecked = true;
      if (!licensed) {
         return false;
      }
      cachedPremium = lookupClass(premiumClassName(9908, 1678066295041248L), 976813541244702L) != null;
      return cachedPremium;
   }

   public static void logDebug(final String message) {
      Strings.write(String.format(debugFormat(9888, 1678066295041248L), Long.valueOf(System.currentTimeMillis()),
              message + debugSeparator(9889, 1678066295041248L) + stopwatch.elapsed()));
      stopwatch.reset();
   }

   public boolean isVerbose() {
      return verbose;
   }

   public static void reportError(final Throwable t) {
      final StringWriter errors = new StringWriter();
      t.printStackTrace(new PrintWriter(errors));
      log(errorPrefix(9890, 1678066295041248L) + t.getClass().getCanonicalName() + errorSeparator(9891, 1678066295041248L)
              + errors.toString());
   }

   public Launcher getItemLookup() {
      return launcher;
   }

   public NotificationManager getAlerts() {
      return notifier;
   }

   public Launcher getLauncher() {
      return launcher;
   }

   public Tracker getTracker() {
      return tracker;
   }

   public NetworkManager getNetwork() {
      return network;
   }

   public WorkerPool getWorkers() {
      return workers;
   }

   public boolean fetchAccount() {
      AccountGuard.check();
      try {
         final AccountResult result = (AccountResult) ServiceHub.getInstance().isOnlineAccountRegistered().join();
         if (!result.isSuccessful()) {
            return false;
         }
         account = Account.from((OnlineAccount) result.getData());
         return true;
      } catch (final CompletionException | CancellationException e) {
         return false;
      }
   }

   private static Class resolveClass(final long token) {
      final int idx = cellIndex(token);
      final Object cachedEntry = resolvedCache[idx];
      try {
         if (cachedEntry instanceof String) {
            final Class clazz = Class.forName(stringCache[idx]);
            resolvedCache[idx] = clazz;
            return clazz;
         }
      } catch (final Exception ex) {
         throw new RuntimeException(ex.toString());
      }
      return (Class) cachedEntry;
   }

   public void startTimer() {
      launched = true;
      timer = new Timer();
      timer.start();
   }

   public ModuleLoader getMetrics() {
      return metrics;
   }

   public Options getOptions() {
      return options;
   }

   public ModuleRegistry getBootstrap() {
      return bootstrap;
   }

   public void pauseSession() {
      this.workers.stopAll();

      if (tasks == null) {
         return;
      }

      final Host2 entry = this.tasks.getCurrent();

      if (entry != null)
         entry.setDirty(true);
   }

   /** The current settings profile has changed and is to be saved. */
   public void markDirty() {
      final Host2 entry = tasks == null ? null : tasks.getCurrent();

      if (entry != null)
         entry.setDirty(true);
   }

   public ConfigStore getConfig() {
      return config;
   }

   public void startMonitor() {
      try {
         monitor = new Monitor();
         Component2.setFonts(monitor::getScaledRenderer);
         monitor.start();
         TextureUtil.preloadTextures();
         RenderUtils.initRenderers();
      } catch (final Exception e) {
         reportError(e);
      }
   }

   public boolean isDisableRequested() {
      return disableRequested;
   }

   public void setDisableRequested(boolean disableRequested) {
      this.disableRequested = disableRequested;
   }

   public SourceStore getStore() {
      return store;
   }

   public SourceStore getFilter() {
      return store;
   }

   public SourceStore getSelfFilter() {
      return store;
   }

   public StorageManager getStorage() {
      return storage;
   }

   public ModuleManager getModuleManager() {
      return moduleManager;
   }

   // Decodes the cached string for the token's slot on first use and returns the slot.
   private static int cellIndex(final long token) {
      final int idx = (int) (token >>> 46);
      if (stringCache[idx] != null) {
         return idx;
      }
      final Object encoded = resolvedCache[idx];
      if (!(encoded instanceof String)) {
         return idx;
      }
      int shift;
      switch ((int) (token >>> 42 & 0x3FL)) {
         case 0: shift = 58; break;
         case 1: shift = 15; break;
         case 2: shift = 57; break;
         case 3: shift = 48; break;
         case 4: shift = 21; break;
         case 5: shift = 63; break;
         case 6: shift = 26; break;
         case 7: shift = 41; break;
         case 8: shift = 11; break;
         case 9: shift = 51; break;
         case 10: shift = 19; break;
         case 11: shift = 14; break;
         case 12: shift = 7; break;
         case 13: shift = 35; break;
         case 14: shift = 50; break;
         case 15: shift = 34; break;
         case 16: shift = 37; break;
         case 17: shift = 2; break;
         case 18: shift = 47; break;
         case 19: shift = 32; break;
         case 20: shift = 42; break;
         case 21: shift = 6; break;
         case 22: shift = 10; break;
         case 23: shift = 25; break;
         case 24: shift = 62; break;
         case 25: shift = 9; break;
         case 26: shift = 4; break;
         case 27: shift = 8; break;
         case 28: shift = 12; break;
         case 29: shift = 0; break;
         case 30: shift = 61; break;
         case 31: shift = 52; break;
         case 32: shift = 3; break;
         case 33: shift = 45; break;
         case 34: shift = 55; break;
         case 35: shift = 44; break;
         case 36: shift = 40; break;
         case 37: shift = 54; break;
         case 38: shift = 20; break;
         case 39: shift = 30; break;
         case 40: shift = 13; break;
         case 41: shift = 1; break;
         case 42: shift = 49; break;
         case 43: shift = 38; break;
         case 44: shift = 27; break;
         case 45: shift = 39; break;
         case 46: shift = 17; break;
         case 47: shift = 5; break;
         case 48: shift = 46; break;
         case 49: shift = 53; break;
         case 50: shift = 59; break;
         case 51: shift = 16; break;
         case 52: shift = 31; break;
         case 53: shift = 29; break;
         case 54: shift = 60; break;
         case 55: shift = 43; break;
         case 56: shift = 18; break;
         case 57: shift = 33; break;
         case 58: shift = 56; break;
         case 59: shift = 23; break;
         case 60: shift = 24; break;
         case 61: shift = 36; break;
         case 62: shift = 22; break;
         default: shift = 28; break;
      }

      final int[] k = new int[6];
      for (int ix = 0; ix < 6; ix++) {
         int ix2 = (int) (token >>> 7 * (5 - ix) & 0x7FL) - shift;
         if (ix2 < 0) ix2 += 128;
         k[ix] = ix2;
      }

      final char[] a = ((String) encoded).toCharArray();
      for (int ix = 0; ix < a.length; ix++) {
         final int key = k[ix % k.length];
         if (key == 0) {
            break;
         }

         a[ix] ^= key;
      }

      stringCache[idx] = new String(a);
      return idx;
   }

   public AppContext getAccountData() {
      return jobs;
   }

   public StatsTracker getStatsTracker() {
      return statsTracker;
   }

   public void setBootstrapFlag(final String path) {
      try {
         String s = this.moduleManager.getText();
         for (final DragNode dragNode : AppContext2.getAllModules()) {
            if (dragNode instanceof ElementPositioner) {
               continue;
            }
            if (!dragNode.isActive()) {
               continue;
            }
            final String s3 = modulePrefix(9895, 1678066295041248L) + dragNode.getTitle().toLowerCase()
                    .replace(moduleTarget(9896, 1678066295041248L), moduleReplacement(9897, 1678066295041248L))
                    + moduleDelimiter(9898, 1678066295041248L) + dragNode.getTitle();
            s = s + s3 + moduleSuffix(9899, 1678066295041248L);
         }
         try (final FileOutputStream fileOutputStream = new FileOutputStream(path)) {
            fileOutputStream.write(s.getBytes());
         }
      } catch (final Exception ex) {
         reportError(ex);
         ex.printStackTrace();
      }
   }

   // The first character of the name selects the kind of handle: field getter/setter, static or not, or a method call.
   private static MethodHandle resolveHandle(final MethodHandles.Lookup caller, final MutableCallSite site, final String name, final MethodType type, final long token) {
      final MethodHandle handle;
      final char op = name.charAt(0);
      Field field = null;
      Method method = null;
      try {
         final Class clazz;
         final String memberName;
         if (op != 200 && op != 107 && op != 87 && op != 78) {
            method = resolveMethod(token);
            clazz = method.getDeclaringClass();
            memberName = method.getName();
            final MethodType mType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (op == 212) {
               handle = caller.findVirtual(clazz, memberName, mType);
            } else if (op == 210) {
               handle = caller.findStatic(clazz, memberName, mType);
            } else {
               handle = caller.findSpecial(clazz, memberName, mType, clazz);
            }
         } else {
            field = resolveField(token);
            clazz = field.getDeclaringClass();
            memberName = field.getName();
            final Class fType = field.getType();
            if (op == 200) {
               handle = caller.findGetter(clazz, memberName, fType);
            } else if (op == 107) {
               handle = caller.findSetter(clazz, memberName, fType);
            } else if (op == 87) {
               handle = caller.findStaticGetter(clazz, memberName, fType);
            } else {
               handle = caller.findStaticSetter(clazz, memberName, fType);
            }
         }
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (final Exception e) {
         final StringBuilder sbuf = new StringBuilder();
         sbuf.append(e.getClass().getName()).append(EMPTY).append(field != null ? field.toString() : method != null ? method.toString() : EMPTY)
                 .append(EMPTY).append(e.toString());
         throw new RuntimeException(sbuf.toString());
      }
   }

   public AppContainer getSetup() {
      return setup;
   }

   // Resolves the method described by the token; the last type in the signature is the return type.
   static Method resolveMethod(final long token) {
      final int idx = cellIndex(token);
      final Object cachedEntry = resolvedCache[idx];
      if (cachedEntry instanceof String) {
         final String signature = stringCache[idx];
         int idx2 = signature.indexOf(8);
         final Class owner = resolveClass(Long.parseLong(signature.substring(0, idx2), 36));
         ++idx2;
         final int end = signature.indexOf(8, idx2);
         final String name = signature.substring(idx2, end);
         int typeCount = -1;
         int pos = end;
         do {
            typeCount++;
            pos++;
         } while ((pos = signature.indexOf(8, pos)) > -1);
         final int paramCount;
         final Class[] paramTypes = new Class[paramCount = typeCount - 1];
         Class returnType = null;
         int index = end + 1;
         for (int i = 0; i < typeCount; i++) {
            final int next = signature.indexOf(8, index);
            returnType = resolveClass(Long.parseLong(signature.substring(index, next), 36));
            if (i < paramCount) {
               paramTypes[i] = returnType;
            }
            index = next + 1;
         }

         Class clazz = owner;
         while (true) {
            final Method method = findMethod(clazz, name, returnType, paramCount, paramTypes);
            if (method != null) {
               resolvedCache[idx] = method;
               return method;
            }
            if (clazz.getName().equals("")) {
               break;
            }
            if ((clazz = clazz.getSuperclass()) == null) {
               resolveClass(786295834440855L);
               break;
            }
         }

         Class searched = owner;
         while (true) {
            final Class[] interfaces;
            if ((interfaces = searched.getInterfaces()) != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  final Method method = findInterfaceMethod(interfaces[i], name, returnType, paramCount, paramTypes);
                  if (method != null) {
                     resolvedCache[idx] = method;
                     return method;
                  }
               }
            }
            if (searched.getName().equals("")) {
               break;
            }
            if ((searched = searched.getSuperclass()) == null) {
               searched = resolveClass(786295834440855L);
            }
         }

         final StringBuffer buffer = new StringBuffer();
         buffer.append("").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
                 .append(name).append('(');
         int i = 0;
         while (i < paramCount) {
            buffer.append(paramTypes[i].getName());
            if (++i < paramCount) {
               buffer.append("");
            }
         }
         buffer.append(')');
         throw new RuntimeException(buffer.toString());
      }

      return (Method) cachedEntry;
   }

   public void setPaused(final boolean paused) {
      this.paused = paused;
   }

   private static void initCache() {
      final Object[] resolved = resolvedCache;
      resolved[0] = "";
      resolved[1] = void.class;
      stringCache[1] = "";
      resolved[2] = "";
      resolved[3] = "";
      resolved[4] = int.class;
      stringCache[4] = "";
      resolved[5] = "";
      resolved[6] = "";
      resolved[7] = "";
      resolved[8] = "";
      resolved[9] = "";
      resolved[10] = "";
      resolved[11] = "";
      resolved[12] = "";
      resolved[13] = "";
      resolved[14] = "";
      resolved[15] = "";
      resolved[16] = "";
      resolved[17] = "";
      resolved[18] = "";
      resolved[19] = "";
      resolved[20] = "";
      resolved[21] = "";
      resolved[22] = "";
      resolved[23] = "";
   }

   public static byte[] toBytes(String str) {
      return encodeBytes(bytesPrefix(9909, 1678066295041248L) + str, 1111754844244454L);
   }

   public SettingsStore getSettings() {
      if (this.settings == null) {
         this.settings = new SettingsStore();
         this.options = new Options();
      }

      return this.settings;
   }

   public TutorialController getTutorial() {
      return null;
   }

   public RecordStore getRouter() {
      return router;
   }

   public Monitor getMonitor() {
      return monitor;
   }

   public boolean isReflectionEnabled() {
      return true;
   }

   public Sampler getDisplay() {
      return GameClient.getSampler();
   }

   public static boolean isSupportedDevice() {
      for (int code : supportedCodes) {
         if (code == Config3.getCachedValue()) {
            return true;
         }
      }
      return false;
   }

   private static Field findInterfaceField(final Class clazz, final String name, final Class type) {
      final Field f = findField(clazz, name, type);
      if (f != null) return f;
      final Class[] interfaces = clazz.getInterfaces();
      if (interfaces != null) {
         for (int i = 0; i < interfaces.length; i++) {
            final Field n = findInterfaceField(interfaces[i], name, type);
            if (n != null) return n;
         }
      }

      return null;
   }

   public static void setInitialized(boolean b) {
      initialized = b;
   }

   public VertexBatch getRegistry() {
      return registry;
   }

   private static Method findInterfaceMethod(final Class clazz, final String name, final Class returnType, final int paramCount, final Class[] paramTypes) {
      final Method m = findMethod(clazz, name, returnType, paramCount, paramTypes);
      if (m != null) return m;
      final Class[] interfaces = clazz.getInterfaces();
      if (interfaces != null) {
         for (int i = 0; i < interfaces.length; i++) {
            final Method n = findInterfaceMethod(interfaces[i], name, returnType, paramCount, paramTypes);
            if (n != null) return n;
         }
      }

      return null;
   }

   public Updater getUpdater() {
      return updater;
   }

   public Registries getRegistries() {
      return this.registries;
   }

   public SessionRegistry getSessionRegistry() {
      return sessionRegistry;
   }

   public static boolean isInitialized() {
      return initialized;
   }

   public NotificationManager getNotifier() {
      return notifier;
   }

   public LineSource getClock() {
      return clock;
   }

   public SyncHub getSync() {
      return sync;
   }

   public static void verify() {
      IntegrityCheck.run();
      verifyHook(101, 1334607613043431L);
   }

   public static void log(String message) {
      Strings.write(String.format(logFormat(9887, 1678066295041248L), Long.valueOf(System.currentTimeMillis()), message));

      if (current.logger != null) {
         current.logger.log(message);
      }
   }

   public SelectionStore getProfiles() {
      return profiles;
   }

   public AppController() {
      boolean wasInitialized = isInitialized();
      workers = new WorkerPool(this);
      premiumChecked = false;
      cachedPremium = false;

      traceStep(17);

      current = this;
      this.licensed = Strings.checkLicense();
      this.logger = new ConsoleLogger();

      if (LaunchFlags.getFlag() != 0) {
         return;
      }

      setInitialized(!wasInitialized);
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T) t;
   }

   private static String feedArrayKey(final int index, final long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (final LinkageError error) {
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (final Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(AppController.class, "", bootstrapType()), null);
         } catch (final ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (final LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType stringSiteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String tasksCheckKey(final int index, final long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (final LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (final Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String tasksObjectKey(final int index, final long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (final LinkageError error) {
            linked = CallSiteLinkage.keep(3, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (final Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String missingTasksMessage(final int index, final long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (final LinkageError error) {
            linked = CallSiteLinkage.keep(4, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (final Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String hiddenSyncKey(final int index, final long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (final LinkageError error) {
            linked = CallSiteLinkage.keep(5, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (final Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String syncKey(final int index, final long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (final LinkageError error) {
            linked = CallSiteLinkage.keep(6, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (final Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String emptySyncMessage(final int index, final long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (final LinkageError error) {
            linked = CallSiteLinkage.keep(7, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (final Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static void initializeHook(final long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidSiteType()), null);
         } catch (final LinkageError error) {
            linked = CallSiteLinkage.keep(8, null, error);
         }
      }
      try {
         ((CallSite) linked.get()).getTarget().invokeExact(key);
      } catch (final Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodType voidSiteType() {
      Class<?>[] parameters = {long.class};
      return MethodType.methodType(void.class, parameters);
   }

   private static void licenseHook(final long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidSiteType()), null);
         } catch (final LinkageError error) {
            linked = CallSiteLinkage.keep(9, null, error);
         }
      }
      try {
         ((CallSite) linked.get()).getTarget().invokeExact(key);
      } catch (final Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static void licenseFollowUpHook(final long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidSiteType()), null);
         } catch (final LinkageError error) {
            linked = CallSiteLinkage.keep(10, null, error);
         }
      }
      try {
         ((CallSite) linked.get()).getTarget().invokeExact(key);
      } catch (final Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static void setupHook(final AppContainer container, final long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", setupSiteType()), null);
         } catch (final LinkageError error) {
            linked = CallSiteLinkage.keep(11, null, error);
         }
      }
      try {
         ((CallSite) linked.get()).getTarget().invokeExact(container, key);
      } catch (final Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodType setupSiteType() {
      Class<?>[] parameters = {AppContainer.class, long.class};
      return MethodType.methodType(void.class, parameters);
   }

   private static void setupClearHook(final long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidSiteType()), null);
         } catch (final LinkageError error) {
            linked = CallSiteLinkage.keep(12, null, error);
         }
      }
      try {
         ((CallSite) linked.get()).getTarget().invokeExact(key);
      } catch (final Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static void setupRebuildHook(final AppContainer container, final long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", setupSiteType()), null);
         } catch (final LinkageError error) {
            linked = CallSiteLinkage.keep(13, null, error);
         }
      }
      try {
         ((CallSite) linked.get()).getTarget().invokeExact(container, key);
      } catch (final Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String tokenKey(final int index, final long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (final LinkageError error) {
            linked = CallSiteLinkage.keep(14, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (final Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static void moduleManagerHook(final ModuleManager manager, final long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", moduleManagerSiteType()), null);
         } catch (final LinkageError error) {
            linked = CallSiteLinkage.keep(15, null, error);
         }
      }
      try {
         ((CallSite) linked.get()).getTarget().invokeExact(manager, key);
      } catch (final Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodType moduleManagerSiteType() {
      Class<?>[] parameters = {ModuleManager.class, long.class};
      return MethodType.methodType(void.class, parameters);
   }

   private static void controllerSetupHook(final AppController controller, final long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", controllerSiteType()), null);
         } catch (final LinkageError error) {
            linked = CallSiteLinkage.keep(16, null, error);
         }
      }
      try {
         ((CallSite) linked.get()).getTarget().invokeExact(controller, key);
      } catch (final Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodType controllerSiteType() {
      Class<?>[] parameters = {AppController.class, long.class};
      return MethodType.methodType(void.class, parameters);
   }

   private static void storageHook(final Registry2 source, final long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", registrySiteType()), null);
         } catch (final LinkageError error) {
            linked = CallSiteLinkage.keep(17, null, error);
         }
      }
      try {
         ((CallSite) linked.get()).getTarget().invokeExact(source, key);
      } catch (final Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodType registrySiteType() {
      Class<?>[] parameters = {Registry2.class, long.class};
      return MethodType.methodType(void.class, parameters);
   }

   private static void controllerStorageHook(final AppController controller, final long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", controllerSiteType()), null);
         } catch (final LinkageError error) {
            linked = CallSiteLinkage.keep(18, null, error);
         }
      }
      try {
         ((CallSite) linked.get()).getTarget().invokeExact(controller, key);
      } catch (final Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String notificationTitle(final int index, final long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (final LinkageError error) {
            linked = CallSiteLinkage.keep(19, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (final Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String notificationPrefix(final int index, final long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (final LinkageError error) {
            linked = CallSiteLinkage.keep(20, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (final Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String notificationSuffix(final int index, final long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(21);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (final LinkageError error) {
            linked = CallSiteLinkage.keep(21, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (final Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static void setUpFinishHook(final long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(22);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidSiteType()), null);
         } catch (final LinkageError error) {
            linked = CallSiteLinkage.keep(22, null, error);
         }
      }
      try {
         ((CallSite) linked.get()).getTarget().invokeExact(key);
      } catch (final Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodHandle linkerHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(23);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(23, MethodHandles.lookup().findStatic(AppController.class, "", linkerType()), null);
         } catch (final ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(23, null, CallSiteLinkage.failure(error));
         } catch (final LinkageError error) {
            linked = CallSiteLinkage.keep(23, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType linkerType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
              Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static Class lookupClass(final String name, final long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(24);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(24, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", classSiteType()), null);
         } catch (final LinkageError error) {
            linked = CallSiteLinkage.keep(24, null, error);
         }
      }
      try {
         return (Class) ((CallSite) linked.get()).getTarget().invokeExact(name, key);
      } catch (final Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodType classSiteType() {
      Class<?>[] parameters = {String.class, long.class};
      return MethodType.methodType(Class.class, parameters);
   }

   private static String premiumClassName(final int index, final long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(25);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(25, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (final LinkageError error) {
            linked = CallSiteLinkage.keep(25, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (final Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String debugFormat(final int index, final long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(26);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(26, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (final LinkageError error) {
            linked = CallSiteLinkage.keep(26, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (final Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String debugSeparator(final int index, final long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(27);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(27, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (final LinkageError error) {
            linked = CallSiteLinkage.keep(27, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (final Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String errorPrefix(final int index, final long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(28);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(28, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (final LinkageError error) {
            linked = CallSiteLinkage.keep(28, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (final Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String errorSeparator(final int index, final long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(29);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(29, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (final LinkageError error) {
            linked = CallSiteLinkage.keep(29, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (final Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String modulePrefix(final int index, final long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(30);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(30, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (final LinkageError error) {
            linked = CallSiteLinkage.keep(30, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (final Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String moduleTarget(final int index, final long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(31);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(31, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (final LinkageError error) {
            linked = CallSiteLinkage.keep(31, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (final Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String moduleReplacement(final int index, final long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(32);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(32, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (final LinkageError error) {
            linked = CallSiteLinkage.keep(32, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (final Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String moduleDelimiter(final int index, final long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(33);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(33, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (final LinkageError error) {
            linked = CallSiteLinkage.keep(33, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (final Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String moduleSuffix(final int index, final long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(34);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(34, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (final LinkageError error) {
            linked = CallSiteLinkage.keep(34, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (final Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static byte[] encodeBytes(final String text, final long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(35);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(35, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", bytesSiteType()), null);
         } catch (final LinkageError error) {
            linked = CallSiteLinkage.keep(35, null, error);
         }
      }
      try {
         return (byte[]) ((CallSite) linked.get()).getTarget().invokeExact(text, key);
      } catch (final Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodType bytesSiteType() {
      Class<?>[] parameters = {String.class, long.class};
      return MethodType.methodType(byte[].class, parameters);
   }

   private static String bytesPrefix(final int index, final long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(36);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(36, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (final LinkageError error) {
            linked = CallSiteLinkage.keep(36, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (final Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static void verifyHook(final int code, final long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(37);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(37, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intSiteType()), null);
         } catch (final LinkageError error) {
            linked = CallSiteLinkage.keep(37, null, error);
         }
      }
      try {
         ((CallSite) linked.get()).getTarget().invokeExact(code, key);
      } catch (final Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodType intSiteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(void.class, parameters);
   }

   private static String logFormat(final int index, final long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(38);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(38, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (final LinkageError error) {
            linked = CallSiteLinkage.keep(38, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (final Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(39);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(final Object value, final LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(final int index, final Object value, final LinkageError error) {
         cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
         return cells.get(index);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         }

         return this.value;
      }

      static Object site(final MethodHandle bootstrap, final Object... args) {
         try {
            final Object site = bootstrap.invokeWithArguments(args);
            if (!(site instanceof CallSite)) {
               throw new ClassCastException();
            }

            if (!((CallSite) site).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            }

            return site;
         } catch (final Error error) {
            throw error;
         } catch (final Throwable e) {
            throw new BootstrapMethodError(e);
         }
      }

      static Object constant(final MethodHandle bootstrap, final Object... args) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }

            return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
         } catch (final Error error) {
            throw error;
         } catch (final Throwable e) {
            throw new BootstrapMethodError(e);
         }
      }

      static LinkageError failure(final ReflectiveOperationException error) {
         if (error.getCause() instanceof LinkageError) {
            return (LinkageError) error.getCause();
         }

         LinkageError result = new IncompatibleClassChangeError(error.getMessage());
         if (error instanceof IllegalAccessException) {
            result = new IllegalAccessError(error.getMessage());
         }

         if (error instanceof NoSuchMethodException) {
            result = new NoSuchMethodError(error.getMessage());
         }

         if (error instanceof NoSuchFieldException) {
            result = new NoSuchFieldError(error.getMessage());
         }

         result.initCause(error.getCause() == null ? error : error.getCause());
         return result;
      }

      static <T extends Throwable> RuntimeException pass(final Throwable error) throws T {
         throw (T) error;
      }
   }
}
