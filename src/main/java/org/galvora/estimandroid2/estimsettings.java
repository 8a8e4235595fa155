/*
 * Runs the app's settings screen on the B4A runtime. Android lifecycle callbacks are forwarded to
 * a BA event dispatcher, which calls the static underscore-named handlers below by event name.
 * onCreate builds a BALayout and waits until it has a nonzero width. It then creates the activity
 * BA, runs process and activity globals, and raises activity_create followed by activity_resume.
 * The handlers share state through mostCurrent and the static fields, read and write settings
 * through the statemanager module, and keep the broker user map in the estim module. Bluetooth
 * scanning, UDP host discovery and the user list are each driven by handlers named after their
 * event prefix.
 */
package org.galvora.estimandroid2;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import anywheresoftware.b4a.B4AActivity;
import anywheresoftware.b4a.B4AMenuItem;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;
import anywheresoftware.b4a.objects.ActivityWrapper;
import anywheresoftware.b4a.objects.Serial;
import anywheresoftware.b4a.objects.collections.List;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class estimsettings extends Activity implements B4AActivity{
	/**
	 * Points at the instance that is in the foreground. It is set in onCreate and onResume and
	 * cleared in onPause. The static handlers dereference it without checks, so they only work
	 * while an instance is being created or is resumed.
	 */
	public static estimsettings mostCurrent;
	/**
	 * Set by WaitForLayout once the current instance has a laid-out view. onCreate resets it, so
	 * every new instance waits for its own layout again.
	 */
	static boolean afterFirstLayout;
	/**
	 * True until the first activity_create of the process has been raised. It is passed as the
	 * firsttime argument and then cleared, so later instances see false.
	 */
	static boolean isFirst = true;
    private static boolean processGlobalsRun = false;
	BALayout layout;
	/**
	 * Process-wide dispatcher that the first onCreate creates and later instances reuse. The
	 * lifecycle callbacks use it without null checks, so onCreate must have run first.
	 */
	public static BA processBA;
    /**
     * Per-instance dispatcher bound to the layout. It stays null until afterFirstLayout runs, and
     * onResume relies on that to tell a fresh creation from a return to the screen.
     */
    BA activityBA;
    ActivityWrapper _activity;
	/**
	 * Menu entries registered through addMenuItem before the options menu is built. It stays null
	 * when nothing was added.
	 */
	ArrayList<B4AMenuItem> menuItems;
	/**
	 * Both flags are read in onCreate, where window features must be requested before
	 * setContentView.
	 */
	public static final boolean fullScreen = true;
	public static final boolean includeTitle = false;
    /**
     * Weak reference to an instance that paused without finishing, so that a later onCreate can
     * finish it. onDestroy clears it.
     */
    public static WeakReference<Activity> previousOne;
    	/**
    	 * Cached subExists results. Null means the lookup has not been done yet, so each lookup
    	 * happens at most once per instance.
    	 */
    	private Boolean onKeySubExist = null;
	private Boolean onKeyUpSubExist = null;
   

public anywheresoftware.b4a.keywords.Common __c = null;
/**
 * Process globals are created in _process_globals and shared by every instance, so they outlive
 * activity recreation.
 */
public static Serial.BluetoothAdmin _btadmin = null;
public static List _founddevices = null;
public static org.galvora.estimandroid2.estim._nameandmac _selecteddevice = null;
public static anywheresoftware.b4a.objects.SocketWrapper.ServerSocketWrapper _wifilink = null;
public static String _localip = "";
/**
 * UDP port for host discovery. _globals sets it to 37846 and _hostiplabel_click listens on it.
 */
public static int _dport = 0;
/**
 * Activity globals. _globals assigns fresh wrappers on every create, and LoadLayout in
 * _activity_create binds them to the new views.
 */
public anywheresoftware.b4a.objects.ButtonWrapper _save = null;
public anywheresoftware.b4a.objects.SpinnerWrapper _connection = null;
public anywheresoftware.b4a.objects.SpinnerWrapper _listenvia = null;
public anywheresoftware.b4a.objects.CompoundButtonWrapper.CheckBoxWrapper _servermode = null;
public anywheresoftware.b4a.objects.PanelWrapper _serverpanel = null;
public anywheresoftware.b4a.objects.PanelWrapper _btpanel = null;
public anywheresoftware.b4a.objects.ButtonWrapper _btscan = null;
public anywheresoftware.b4a.objects.LabelWrapper _serverstat = null;
public anywheresoftware.b4a.objects.EditTextWrapper _tcphostname = null;
public anywheresoftware.b4a.objects.PanelWrapper _tcppanel = null;
public anywheresoftware.b4a.objects.EditTextWrapper _tcpport = null;
public anywheresoftware.b4a.objects.LabelWrapper _devicename = null;
public anywheresoftware.b4a.objects.ImageViewWrapper _estimad = null;
public anywheresoftware.b4a.objects.CompoundButtonWrapper.CheckBoxWrapper _watchdog = null;
public anywheresoftware.b4a.objects.CompoundButtonWrapper.CheckBoxWrapper _correcterrors = null;
public anywheresoftware.b4a.objects.PanelWrapper _brokerpanel = null;
public anywheresoftware.b4a.objects.EditTextWrapper _brokerid = null;
public anywheresoftware.b4a.objects.LabelWrapper _appinfo = null;
public anywheresoftware.b4a.objects.ImageViewWrapper _brokeruseropts = null;
public anywheresoftware.b4a.objects.ImageViewWrapper _adduser = null;
public anywheresoftware.b4a.objects.ButtonWrapper _saveusers = null;
public anywheresoftware.b4a.objects.PanelWrapper _userlistpanel = null;
public org.galvora.estimandroid2.customlistview _userlistview = null;
public anywheresoftware.b4a.objects.ImageViewWrapper _shareicon = null;
public anywheresoftware.b4a.objects.PanelWrapper _pebblepanel = null;
public anywheresoftware.b4a.objects.LabelWrapper _pebbletitle = null;
public anywheresoftware.b4a.objects.LabelWrapper _pebbleinfo = null;
public anywheresoftware.b4a.objects.CompoundButtonWrapper.CheckBoxWrapper _pebbletether = null;
public anywheresoftware.b4a.objects.CompoundButtonWrapper.CheckBoxWrapper _pebblerestore = null;
public anywheresoftware.b4a.objects.EditTextWrapper _brokerpin = null;
public anywheresoftware.b4a.objects.LabelWrapper _brokerinfo = null;
public anywheresoftware.b4a.objects.EditTextWrapper _brokerprofile = null;
public anywheresoftware.b4a.objects.SocketWrapper.UDPSocket _discovery = null;
public anywheresoftware.b4a.objects.LabelWrapper _btnbluetooth = null;
public anywheresoftware.b4a.objects.LabelWrapper _btncontrol = null;
public anywheresoftware.b4a.objects.LabelWrapper _btnnetwork = null;
public anywheresoftware.b4a.objects.LabelWrapper _btnpebble = null;
public anywheresoftware.b4a.objects.LabelWrapper _btnstimbroker = null;
public anywheresoftware.b4a.objects.LabelWrapper _btnusers = null;
public anywheresoftware.b4a.objects.LabelWrapper _rcsettings = null;
public anywheresoftware.b4a.samples.httputils2.httputils2service _httputils2service = null;
/**
 * Module references through which the handlers reach settings, the broker friend map and the app
 * version held by other modules.
 */
public org.galvora.estimandroid2.main _main = null;
public org.galvora.estimandroid2.estim _estim = null;
public org.galvora.estimandroid2.brokerchat _brokerchat = null;
public org.galvora.estimandroid2.statemanager _statemanager = null;
public org.galvora.estimandroid2.listener _listener = null;

@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Set before anything else, so that WaitForLayout and afterFirstLayout recognise this
        // instance as current.
        mostCurrent = this; 
        // Only the first instance in the process builds processBA, loads the handler table from
        // this class and records the screen density for layout scaling.
        if (processBA == null) {
		    processBA = new BA(this.getApplicationContext(), null, null, "org.galvora.estimandroid2", "org.galvora.estimandroid2.estimsettings");
			processBA.loadHtSubs(this.getClass());
	        float deviceScale = getApplicationContext().getResources().getDisplayMetrics().density;
	        BALayout.setDeviceScale(deviceScale);
            
		}
		else if (previousOne != null) {
			Activity p = previousOne.get();
			if (p != null && p != this) {
                BA.LogInfo("Killing previous instance (estimsettings).");
				p.finish();
			}
		}
        // Events stay paused until afterFirstLayout has raised activity_create and
        // activity_resume.
        processBA.setActivityPaused(true);
        processBA.runHook("oncreate", this, null);
		// Window features have to be requested before setContentView below; Android rejects them
		// afterwards.
		if (!includeTitle) {
        	this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        if (fullScreen) {
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
        			WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
		
        // Drops the previous instance's activity BA until afterFirstLayout registers the new one.
        processBA.sharedProcessBA.activityBA = null;
		layout = new BALayout(this);
		setContentView(layout);
		afterFirstLayout = false;
        WaitForLayout wl = new WaitForLayout();
        // The layout polling is posted here, 5 ms later, only when startFromActivity returns true.
        if (anywheresoftware.b4a.objects.ServiceHelper.StarterHelper.startFromActivity(this, processBA, wl, true))
		    BA.handler.postDelayed(wl, 5);

	}
	/**
	 * Polls every 5 ms until the layout reports a width. It then fixes the measured height and
	 * width into the layout params and calls afterFirstLayout exactly once. It returns quietly
	 * when an earlier pass has already finished or when no instance is current.
	 */
	static class WaitForLayout implements Runnable {
		public void run() {
			if (afterFirstLayout || mostCurrent == null)
				return;
			if (mostCurrent.layout.getWidth() == 0) {
				BA.handler.postDelayed(this, 5);
				return;
			}
			mostCurrent.layout.getLayoutParams().height = mostCurrent.layout.getHeight();
			mostCurrent.layout.getLayoutParams().width = mostCurrent.layout.getWidth();
			afterFirstLayout = true;
			mostCurrent.afterFirstLayout();
		}
	}
	/**
	 * Completes creation once sizes are known. It builds the activity BA, resets view ids, runs
	 * process globals and then activity globals, raises activity_create with isFirst, and finally
	 * marks events unpaused and raises activity_resume. The early return protects against running
	 * for an instance that has already been replaced.
	 */
	private void afterFirstLayout() {
        if (this != mostCurrent)
			return;
		activityBA = new BA(this, layout, processBA, "org.galvora.estimandroid2", "org.galvora.estimandroid2.estimsettings");
        
        processBA.sharedProcessBA.activityBA = new java.lang.ref.WeakReference<BA>(activityBA);
        anywheresoftware.b4a.objects.ViewWrapper.lastId = 0;
        _activity = new ActivityWrapper(activityBA, "activity");
        anywheresoftware.b4a.Msgbox.isDismissing = false;
        // In shell mode, SHELL is raised only for the first instance. CREATE then hands over both
        // BAs and the wrapper before the wrapper is reinitialised.
        if (BA.isShellModeRuntimeCheck(processBA)) {
			if (isFirst)
				processBA.raiseEvent2(null, true, "SHELL", false);
			processBA.raiseEvent2(null, true, "CREATE", true, "org.galvora.estimandroid2.estimsettings", processBA, activityBA, _activity, anywheresoftware.b4a.keywords.Common.Density, mostCurrent);
			_activity.reinitializeForShell(activityBA, "activity");
        }
        // Process globals come first because activity_create uses _btadmin, _founddevices and
        // _wifilink. Activity globals then replace every view wrapper.
        initializeProcessGlobals();		
        initializeGlobals();
        
        BA.LogInfo("** Activity (estimsettings) Create, isFirst = " + isFirst + " **");
        processBA.raiseEvent2(null, true, "activity_create", false, isFirst);
		isFirst = false;
		// Checked again because mostCurrent can change while activity_create runs; a replaced
		// instance must not raise resume.
		if (this != mostCurrent)
			return;
        processBA.setActivityPaused(false);
        BA.LogInfo("** Activity (estimsettings) Resume **");
        processBA.raiseEvent(null, "activity_resume");
        // invalidateOptionsMenu is invoked by reflection so the class still loads on API levels
        // below 11. Any failure is only printed.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
			try {
				android.app.Activity.class.getMethod("invalidateOptionsMenu").invoke(this,(Object[]) null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
	public void addMenuItem(B4AMenuItem item) {
		if (menuItems == null)
			menuItems = new ArrayList<B4AMenuItem>();
		menuItems.add(item);
	}
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		super.onCreateOptionsMenu(menu);
        try {
            if (processBA.subExists("activity_actionbarhomeclick")) {
                Class.forName("android.app.ActionBar").getMethod("setHomeButtonEnabled", boolean.class).invoke(
                    getClass().getMethod("getActionBar").invoke(this), true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
            if (processBA.runHook("oncreateoptionsmenu", this, new Object[] {menu}))
                return true;
		if (menuItems == null)
			return false;
		for (B4AMenuItem bmi : menuItems) {
			android.view.MenuItem mi = menu.add(bmi.title);
			if (bmi.drawable != null)
				mi.setIcon(bmi.drawable);
            if (android.os.Build.VERSION.SDK_INT >= 11) {
				try {
                    if (bmi.addToBar) {
				        // Called through reflection, so the call is only attempted on API 11 and
				        // above.
				        android.view.MenuItem.class.getMethod("setShowAsAction", int.class).invoke(mi, 1);
                    }
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
			// Event names are lowercased with BA.cul, so they match the lowercase handler names
			// used throughout.
			mi.setOnMenuItemClickListener(new B4AMenuItemsClickListener(bmi.eventName.toLowerCase(BA.cul)));
		}
        
		return true;
	}	 
 @Override
 public boolean onOptionsItemSelected(android.view.MenuItem item) {
    // This item id raises activity_actionbarhomeclick. Every other item falls through to the
    // default handling.
    if (item.getItemId() == 16908332) {
        processBA.raiseEvent(null, "activity_actionbarhomeclick");
        return true;
    }
    else
        return super.onOptionsItemSelected(item); 
}
@Override
 public boolean onPrepareOptionsMenu(android.view.Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // The hook's result is ignored; the method always returns true so the menu is shown.
    processBA.runHook("onprepareoptionsmenu", this, new Object[] {menu});
    return true;
    
 }
 protected void onStart() {
    super.onStart();
    processBA.runHook("onstart", this, null);
}
 protected void onStop() {
    super.onStop();
    processBA.runHook("onstop", this, null);
}
    public void onWindowFocusChanged(boolean hasFocus) {
       super.onWindowFocusChanged(hasFocus);
       // Focus changes are forwarded only when a handler exists, so nothing is raised otherwise.
       if (processBA.subExists("activity_windowfocuschanged"))
           processBA.raiseEvent2(null, true, "activity_windowfocuschanged", false, hasFocus);
    }
	/**
	 * Carries one item's lowercased event name and raises <name>_click on the UI thread with the
	 * item title as sender.
	 */
	private class B4AMenuItemsClickListener implements android.view.MenuItem.OnMenuItemClickListener {
		private final String eventName;  
		public B4AMenuItemsClickListener(String eventName) {
			this.eventName = eventName;
		}
		public boolean onMenuItemClick(android.view.MenuItem item) {
			processBA.raiseEventFromUI(item.getTitle(),eventName + "_click");
			return true;
		}
	}
	 public static Class<?> getObject() {
		return estimsettings.class;
	}
	@Override
	  public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
	    // A hook gets the key first. When activity_keypress exists, Back on API 18 and above is
	    // handled on a later message-loop turn and is always consumed here. Other keys are handled
	    // at once and reach the default handling only when the handler returns false.
	    if (processBA.runHook("onkeydown", this, new Object[] {keyCode, event}))
	          return true;
		if (onKeySubExist == null)
			onKeySubExist = processBA.subExists("activity_keypress");
		if (onKeySubExist) {
			if (keyCode == anywheresoftware.b4a.keywords.constants.KeyCodes.KEYCODE_BACK &&
					android.os.Build.VERSION.SDK_INT >= 18) {
				HandleKeyDelayed hk = new HandleKeyDelayed();
				hk.kc = keyCode;
				BA.handler.post(hk);
				return true;
			}
			else {
				boolean res =  new HandleKeyDelayed().runDirectly(keyCode);
				if (res)
					return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Runs activity_keypress either directly or later through the handler's message queue; kc
	 * holds the key for the delayed run.
	 */
	private class HandleKeyDelayed implements Runnable {
		int kc;
		public void run() {
			runDirectly(kc);
		}
		public boolean runDirectly(int keyCode) {
			// The handler's result decides the outcome. Null or true consumes the key. False on
			// Back finishes the activity. False on any other key returns false, so the caller
			// falls back to default handling. Example: Back with a handler returning false calls
			// finish() and returns true.
			Boolean res =  (Boolean)processBA.raiseEvent2(_activity, false, "activity_keypress", false, keyCode);
			if (res == null || res == true) {
	            return true;
	        }
	        else if (keyCode == anywheresoftware.b4a.keywords.constants.KeyCodes.KEYCODE_BACK) {
				finish();
				return true;
			}
			return false;
		}
		
	}
    @Override
	public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
	    if (processBA.runHook("onkeyup", this, new Object[] {keyCode, event}))
	          return true;
		if (onKeyUpSubExist == null)
			onKeyUpSubExist = processBA.subExists("activity_keyup");
		if (onKeyUpSubExist) {
			// Same rule as key presses: null or true consumes the key, and only false lets the
			// default handling run.
			Boolean res =  (Boolean) processBA.raiseEvent2(_activity, false, "activity_keyup", false, keyCode);
			if (res == null || res == true)
				return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	@Override
	public void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
		// Replaces the stored intent, so later getIntent calls see the new one.
		this.setIntent(intent);
        processBA.runHook("onnewintent", this, new Object[] {intent});
	}
    @Override 
	public void onPause() {
		super.onPause();
        // Does nothing for an instance that never finished creation or is no longer current.
        if (_activity == null || this != mostCurrent)
            return;
		anywheresoftware.b4a.Msgbox.dismiss(true);
        // The isFinishing value is logged and passed as UserClosed to activity_pause, which uses
        // it to decide whether discovery stops.
        BA.LogInfo("** Activity (estimsettings) Pause, UserClosed = " + activityBA.activity.isFinishing() + " **");
        if (mostCurrent != null)
            processBA.raiseEvent2(_activity, true, "activity_pause", false, activityBA.activity.isFinishing());		
        processBA.setActivityPaused(true);
        // After this, static handlers have no current instance until onResume or onCreate sets one
        // again.
        mostCurrent = null;
        // Only an instance that is not finishing is remembered, so the next onCreate can finish
        // it.
        if (!activityBA.activity.isFinishing())
			previousOne = new WeakReference<Activity>(this);
        anywheresoftware.b4a.Msgbox.isDismissing = false;
        processBA.runHook("onpause", this, null);
	}

	@Override
	public void onDestroy() {
        super.onDestroy();
		// Clears the reference, so a later onCreate has no old instance to finish.
		previousOne = null;
        processBA.runHook("ondestroy", this, null);
	}
    @Override 
	public void onResume() {
		super.onResume();
        // Makes this instance current again before the resume message runs.
        mostCurrent = this;
        anywheresoftware.b4a.Msgbox.isDismissing = false;
        if (activityBA != null) { //will be null during activity create (which waits for AfterLayout).
        	ResumeMessage rm = new ResumeMessage(mostCurrent);
        	BA.handler.post(rm);
        }
        processBA.runHook("onresume", this, null);
	}
    /**
     * Raises activity_resume on the next message-loop turn, but only if the same instance is still
     * current. A pause or a newer instance in between cancels it.
     */
    private static class ResumeMessage implements Runnable {
    	private final WeakReference<Activity> activity;
    	public ResumeMessage(Activity activity) {
    		this.activity = new WeakReference<Activity>(activity);
    	}
		public void run() {
			
			if (mostCurrent == null || mostCurrent != activity.get())
				return;
			processBA.setActivityPaused(false);
            BA.LogInfo("** Activity (estimsettings) Resume **");
		    if (mostCurrent != null)
		        processBA.raiseEvent(mostCurrent._activity, "activity_resume", (Object[])null);
		}
    }
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	      android.content.Intent data) {
		// Passes the result to processBA first; the hook receives only the request and result
		// codes, not the data.
		processBA.onActivityResult(requestCode, resultCode, data);
        processBA.runHook("onactivityresult", this, new Object[] {requestCode, resultCode});
	}
	private static void initializeGlobals() {
		processBA.raiseEvent2(null, true, "globals", false, (Object[])null);
	}
 public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults) {
     // Raises one activity_permissionresult per permission with its name and whether its result is
     // 0, the granted value. The two arrays are read in parallel, so they must have equal lengths.
     for (int i = 0;i < permissions.length;i++) {
         Object[] o;
         if (grantResults[i] == 0)
             o = new Object[] {permissions[i], true};
         else
             o = new Object[] {permissions[i], false};
         processBA.raiseEventFromDifferentThread(null,null, 0, "activity_permissionresult", true, o);
     }
        
 }
/**
 * Looks up <package>.main by name and invokes its static initializeProcessGlobals. Any failure,
 * including a missing class, is rethrown unchecked and aborts creation.
 */
public static void initializeProcessGlobals() {
             try {
                Class<?> c = Class.forName(BA.applicationContext.getPackageName() + ".main");
                c.getMethod("initializeProcessGlobals").invoke(null, null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
    
}
public static String  _activity_create(boolean _firsttime) throws Exception{
// Loads the settingsrev layout, which binds the wrappers created in _globals to the new views. It
// must come before any wrapper is used.
mostCurrent._activity.LoadLayout("settingsrev",mostCurrent.activityBA);
// Prefixes the label's layout text with the app version, so it reads "App <version> <original
// text>".
mostCurrent._appinfo.setText(BA.ObjectToCharSequence("App "+mostCurrent._main._appversion+" "+mostCurrent._appinfo.getText()));
// Order matters: _connection_itemclick and _activity_resume map positions 0 to 3 to TCP, USB, BT
// and BROKER.
mostCurrent._connection.AddAll(anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{"Network","USB","Bluetooth","StimBroker"}));
// Positions 0 to 3 map to TCP, BT, BROKER and PEBBLE in _listenvia_itemclick and _activity_resume.
mostCurrent._listenvia.AddAll(anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{"Network","Bluetooth","StimBroker","Pebble"}));
_btadmin.Initialize(processBA,"BTadmin");
_founddevices.Initialize();
// Initialised with port 0. Here it is used only to read the device's wifi address, and
// _activity_pause closes it.
_wifilink.Initialize(processBA,(int) (0),"ipfinder");
_localip = _wifilink.GetMyWifiIP();
if ((_localip).equals("127.0.0.1")) { 
mostCurrent._serverstat.setText(BA.ObjectToCharSequence("No wifi connection at present"));
 }else {
mostCurrent._serverstat.setText(BA.ObjectToCharSequence("Ready for connections on "+_localip+" port 7846"));
 };
// The friend map is initialised here only if nothing else has done it yet, so _adduser_click and
// _opt_itemclick can write to it.
if (mostCurrent._estim._brokerfriends.IsInitialized()==anywheresoftware.b4a.keywords.Common.False) { 
mostCurrent._estim._brokerfriends.Initialize();
 };
return "";
}
public static String  _activity_pause(boolean _userclosed) throws Exception{
_wifilink.Close();
if (_userclosed) { 
mostCurrent._discovery.Close();};
return "";
}
/**
 * Restores every control from the stored settings and shows the panel for the saved connection
 * type. A checkbox is checked only when its setting is exactly "yes"; a missing setting reads as
 * "" and leaves it unchecked. Each checkbox is disabled while its state is set and re-enabled
 * afterwards.
 */
public static String  _activity_resume() throws Exception{
mostCurrent._servermode.setEnabled(anywheresoftware.b4a.keywords.Common.False);
if ((mostCurrent._statemanager._getsetting2(mostCurrent.activityBA,"enableServer","")).equals("yes")) { 
mostCurrent._servermode.setChecked(anywheresoftware.b4a.keywords.Common.True);
 }else {
mostCurrent._servermode.setChecked(anywheresoftware.b4a.keywords.Common.False);
 };
mostCurrent._servermode.setEnabled(anywheresoftware.b4a.keywords.Common.True);
mostCurrent._watchdog.setEnabled(anywheresoftware.b4a.keywords.Common.False);
if ((mostCurrent._statemanager._getsetting2(mostCurrent.activityBA,"enableWatchdog","")).equals("yes")) { 
mostCurrent._watchdog.setChecked(anywheresoftware.b4a.keywords.Common.True);
 }else {
mostCurrent._watchdog.setChecked(anywheresoftware.b4a.keywords.Common.False);
 };
mostCurrent._watchdog.setEnabled(anywheresoftware.b4a.keywords.Common.True);
mostCurrent._correcterrors.setEnabled(anywheresoftware.b4a.keywords.Common.False);
if ((mostCurrent._statemanager._getsetting2(mostCurrent.activityBA,"correctErrors","")).equals("yes")) { 
mostCurrent._correcterrors.setChecked(anywheresoftware.b4a.keywords.Common.True);
 }else {
mostCurrent._correcterrors.setChecked(anywheresoftware.b4a.keywords.Common.False);
 };
mostCurrent._correcterrors.setEnabled(anywheresoftware.b4a.keywords.Common.True);
mostCurrent._pebblerestore.setEnabled(anywheresoftware.b4a.keywords.Common.False);
if ((mostCurrent._statemanager._getsetting2(mostCurrent.activityBA,"pebbleRestore","")).equals("yes")) { 
mostCurrent._pebblerestore.setChecked(anywheresoftware.b4a.keywords.Common.True);
 }else {
mostCurrent._pebblerestore.setChecked(anywheresoftware.b4a.keywords.Common.False);
 };
mostCurrent._pebblerestore.setEnabled(anywheresoftware.b4a.keywords.Common.True);
mostCurrent._pebbletether.setEnabled(anywheresoftware.b4a.keywords.Common.False);
if ((mostCurrent._statemanager._getsetting2(mostCurrent.activityBA,"pebbleTether","")).equals("yes")) { 
mostCurrent._pebbletether.setChecked(anywheresoftware.b4a.keywords.Common.True);
 }else {
mostCurrent._pebbletether.setChecked(anywheresoftware.b4a.keywords.Common.False);
 };
mostCurrent._pebbletether.setEnabled(anywheresoftware.b4a.keywords.Common.True);
// estimport falls back to 7846 when unset. The host, broker id and pin are read with _getsetting,
// which has no default.
mostCurrent._tcphostname.setText(BA.ObjectToCharSequence(mostCurrent._statemanager._getsetting(mostCurrent.activityBA,"estimhost")));
mostCurrent._tcpport.setText(BA.ObjectToCharSequence(mostCurrent._statemanager._getsetting2(mostCurrent.activityBA,"estimport","7846")));
mostCurrent._brokerid.setText(BA.ObjectToCharSequence(mostCurrent._statemanager._getsetting(mostCurrent.activityBA,"brokerid")));
mostCurrent._brokerpin.setText(BA.ObjectToCharSequence(mostCurrent._statemanager._getsetting(mostCurrent.activityBA,"brokerpin")));
mostCurrent._brokerprofile.setText(BA.ObjectToCharSequence(mostCurrent._statemanager._getsetting2(mostCurrent.activityBA,"brokerprofile","")));
// All four connection panels are hidden first, so exactly one becomes visible below, or none when
// no type is saved.
mostCurrent._serverpanel.setVisible(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btpanel.setVisible(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._tcppanel.setVisible(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._brokerpanel.setVisible(anywheresoftware.b4a.keywords.Common.False);
// switchObjectToInt maps TCP, USB, BT and BROKER to 0 to 3. Anything else, including an empty
// setting, goes to default. Example: "USB" gives 1, which shows the server panel, selects spinner
// item 1 and restores the listen-via spinner.
switch (BA.switchObjectToInt(mostCurrent._statemanager._getsetting2(mostCurrent.activityBA,"connectionType",""),"TCP","USB","BT","BROKER")) {
case 0:
// Every case except USB unchecks and disables server mode, overriding the value restored above, so
// only USB leaves it changeable.
mostCurrent._tcppanel.setVisible(anywheresoftware.b4a.keywords.Common.True);
mostCurrent._connection.setSelectedIndex((int) (0));
mostCurrent._rcsettings.setText(BA.ObjectToCharSequence("Remote control not available"));
mostCurrent._servermode.setChecked(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._servermode.setEnabled(anywheresoftware.b4a.keywords.Common.False);
 break;
case 1:
mostCurrent._serverpanel.setVisible(anywheresoftware.b4a.keywords.Common.True);
mostCurrent._connection.setSelectedIndex((int) (1));
mostCurrent._rcsettings.setText(BA.ObjectToCharSequence("Remote control settings"));
mostCurrent._servermode.setEnabled(anywheresoftware.b4a.keywords.Common.True);
// An unknown or empty listenVia matches no case and leaves the spinner at its current selection.
switch (BA.switchObjectToInt(mostCurrent._statemanager._getsetting2(mostCurrent.activityBA,"listenVia",""),"TCP","BT","BROKER","PEBBLE")) {
case 0:
mostCurrent._listenvia.setSelectedIndex((int) (0));
 break;
case 1:
mostCurrent._listenvia.setSelectedIndex((int) (1));
 break;
case 2:
mostCurrent._listenvia.setSelectedIndex((int) (2));
 break;
case 3:
mostCurrent._listenvia.setSelectedIndex((int) (3));
 break;
}
;
 break;
case 2:
mostCurrent._btpanel.setVisible(anywheresoftware.b4a.keywords.Common.True);
mostCurrent._connection.setSelectedIndex((int) (2));
mostCurrent._rcsettings.setText(BA.ObjectToCharSequence("Remote control not available"));
mostCurrent._servermode.setChecked(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._servermode.setEnabled(anywheresoftware.b4a.keywords.Common.False);
 break;
case 3:
mostCurrent._brokerpanel.setVisible(anywheresoftware.b4a.keywords.Common.True);
mostCurrent._connection.setSelectedIndex((int) (3));
mostCurrent._rcsettings.setText(BA.ObjectToCharSequence("Remote control not available"));
mostCurrent._servermode.setChecked(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._servermode.setEnabled(anywheresoftware.b4a.keywords.Common.False);
 break;
default:
// Reached when no connection type has been saved. The async message box does not block the rest of
// resume.
anywheresoftware.b4a.keywords.Common.MsgboxAsync(BA.ObjectToCharSequence("No connection has been created. You must choose a connection type and click Save"),BA.ObjectToCharSequence("No settings found"),processBA);
 break;
}
;
mostCurrent._userlistview._asview().setColor(anywheresoftware.b4a.keywords.Common.Colors.Transparent);
return "";
}
/**
 * Asks for a nickname. A new one is stored in the friend map with the value "ask" and gets a row
 * like those from _builduserlist; a duplicate only shows a toast. The change stays in memory until
 * _saveusers_click writes the map.
 */
public static String  _adduser_click() throws Exception{
anywheresoftware.b4a.agraham.dialogs.InputDialog _id = null;
anywheresoftware.b4a.objects.PanelWrapper _row = null;
anywheresoftware.b4a.objects.LabelWrapper _nl = null;
anywheresoftware.b4a.objects.SpinnerWrapper _sp = null;
int _p = 0;
_id = new anywheresoftware.b4a.agraham.dialogs.InputDialog();
_id.setHint("Enter a StimBroker nickname here");
// The row width is the panel width less 10 dip. The label is that width less 75 dip, and the
// spinner starts 155 dip before the right end with a width of 150 dip. Example: a 400 px panel at
// density 1 gives p = 390, a label width of 315 and a spinner left of 235.
_p = (int) (mostCurrent._userlistpanel.getWidth()-anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (10)));
// Show returns the pressed button, and only the positive button adds a user.
if (_id.Show("Enter the StimBroker nickname you want to add to the list","Add user","OK","Cancel","",mostCurrent.activityBA,(android.graphics.Bitmap)(anywheresoftware.b4a.keywords.Common.Null))==anywheresoftware.b4a.keywords.Common.DialogResponse.POSITIVE) { 
if (mostCurrent._estim._brokerfriends.ContainsKey(_id.getInput())) { 
anywheresoftware.b4a.keywords.Common.ToastMessageShow(BA.ObjectToCharSequence("That user is already in your list"),anywheresoftware.b4a.keywords.Common.False);
 }else {
mostCurrent._estim._brokerfriends.Put((Object)(_id.getInput()),(Object)("ask"));
_row = new anywheresoftware.b4a.objects.PanelWrapper();
_nl = new anywheresoftware.b4a.objects.LabelWrapper();
_sp = new anywheresoftware.b4a.objects.SpinnerWrapper();
_row.Initialize(mostCurrent.activityBA,"");
_nl.Initialize(mostCurrent.activityBA,"");
_sp.Initialize(mostCurrent.activityBA,"opt");
_sp.AddAll(anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{"Accept","Ask","Reject","Autoconnect"}));
// Index 1 is "Ask", matching the "ask" value just stored.
_sp.setSelectedIndex((int) (1));
// The tag carries the nickname, so _opt_itemclick knows which map entry to update.
_sp.setTag((Object)(_id.getInput()));
_nl.setText(BA.ObjectToCharSequence(_id.getInput()));
_row.AddView((android.view.View)(_nl.getObject()),(int) (0),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (12)),(int) (_p-anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (75))),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (40)));
_row.AddView((android.view.View)(_sp.getObject()),(int) (_p-anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (155))),(int) (0),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (150)),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (40)));
// The nickname is also the item value, which _ulv_itemlongclick uses as the map key when removing
// the user.
mostCurrent._userlistview._add(_row,anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (44)),(Object)(_id.getInput()));
 };
 };
return "";
}
/**
 * Saves only when the text really changed. The pin, profile and port fields follow the same
 * pattern.
 */
public static String  _brokerid_textchanged(String _old,String _new) throws Exception{
if (_old.equals(_new)==anywheresoftware.b4a.keywords.Common.False) { 
mostCurrent._statemanager._setsetting(mostCurrent.activityBA,"brokerid",_new);
 };
return "";
}
/**
 * Opens the broker information page in the browser through a view intent.
 */
public static String  _brokerinfo_click() throws Exception{
anywheresoftware.b4a.phone.Phone.PhoneIntents _p = null;
_p = new anywheresoftware.b4a.phone.Phone.PhoneIntents();
anywheresoftware.b4a.keywords.Common.StartActivity(processBA,(Object)(_p.OpenBrowser("https://relay.example")));
return "";
}
public static String  _brokerpin_textchanged(String _old,String _new) throws Exception{
if (_old.equals(_new)==anywheresoftware.b4a.keywords.Common.False) { 
mostCurrent._statemanager._setsetting(mostCurrent.activityBA,"brokerpin",_new);
 };
return "";
}
public static String  _brokerprofile_textchanged(String _old,String _new) throws Exception{
if (_old.equals(_new)==anywheresoftware.b4a.keywords.Common.False) { 
mostCurrent._statemanager._setsetting(mostCurrent.activityBA,"brokerprofile",_new);
 };
return "";
}
/**
 * Called for each device found during a scan. It appends the name and MAC, so _founddevices keeps
 * devices in arrival order.
 */
public static String  _btadmin_devicefound(String _name,String _mac) throws Exception{
org.galvora.estimandroid2.estim._nameandmac _n = null;
_n = new org.galvora.estimandroid2.estim._nameandmac();
_n.Name = _name;
_n.Mac = _mac;
_founddevices.Add((Object)(_n));
return "";
}
/**
 * Runs when a scan ends. It hides the progress dialog, then either reports that no devices were
 * found or lists the device names. The chosen index maps straight back into _founddevices because
 * both lists share the same order. The choice is saved as BTname and BTmac and shown in the label.
 */
public static String  _btadmin_discoveryfinished() throws Exception{
anywheresoftware.b4a.objects.collections.List _show = null;
int _i = 0;
org.galvora.estimandroid2.estim._nameandmac _n = null;
int _choice = 0;
anywheresoftware.b4a.keywords.Common.ProgressDialogHide();
_show = new anywheresoftware.b4a.objects.collections.List();
if (_founddevices.getSize()==0) { 
anywheresoftware.b4a.keywords.Common.ToastMessageShow(BA.ObjectToCharSequence("No devices found"),anywheresoftware.b4a.keywords.Common.True);
 }else {
_show.Initialize();
{
final int step12 = 1;
final int limit12 = (int) (_founddevices.getSize()-1);
for (_i = (int) (0) ; (step12 > 0 && _i <= limit12) || (step12 < 0 && _i >= limit12); _i = ((int)(0 + _i + step12))) {
_n = new org.galvora.estimandroid2.estim._nameandmac();
_n = (org.galvora.estimandroid2.estim._nameandmac)(_founddevices.Get(_i));
_show.Add((Object)(_n.Name));
 }
};
_choice = anywheresoftware.b4a.keywords.Common.InputList(_show,BA.ObjectToCharSequence("Select eStim device"),(int) (-1),mostCurrent.activityBA);
// InputList returns either the chosen index or the CANCEL response, and any value other than
// CANCEL is used as an index.
if (_choice!=anywheresoftware.b4a.keywords.Common.DialogResponse.CANCEL) { 
_selecteddevice = (org.galvora.estimandroid2.estim._nameandmac)(_founddevices.Get(_choice));
mostCurrent._statemanager._setsetting(mostCurrent.activityBA,"BTname",_selecteddevice.Name);
mostCurrent._statemanager._setsetting(mostCurrent.activityBA,"BTmac",_selecteddevice.Mac);
mostCurrent._devicename.setText(BA.ObjectToCharSequence("Current selected device: "+_selecteddevice.Name));
 };
 };
return "";
}
/**
 * Adapter state changes are ignored.
 */
public static String  _btadmin_statechanged(int _oldstate,int _newstate) throws Exception{
return "";
}
/**
 * Each tab handler shows one panel and hides the other five. _btnusers_click also rebuilds the
 * user list before showing its panel.
 */
public static String  _btnbluetooth_click() throws Exception{
mostCurrent._serverpanel.setVisible(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btpanel.setVisible(anywheresoftware.b4a.keywords.Common.True);
mostCurrent._tcppanel.setVisible(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._pebblepanel.setVisible(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._brokerpanel.setVisible(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._userlistpanel.setVisible(anywheresoftware.b4a.keywords.Common.False);
return "";
}
/**
 * Long clicks on the tab labels only show a toast naming the tab.
 */
public static String  _btnbluetooth_longclick() throws Exception{
anywheresoftware.b4a.keywords.Common.ToastMessageShow(BA.ObjectToCharSequence("Bluetooth settings"),anywheresoftware.b4a.keywords.Common.False);
return "";
}
public static String  _btncontrol_click() throws Exception{
mostCurrent._serverpanel.setVisible(anywheresoftware.b4a.keywords.Common.True);
mostCurrent._btpanel.setVisible(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._tcppanel.setVisible(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._pebblepanel.setVisible(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._brokerpanel.setVisible(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._userlistpanel.setVisible(anywheresoftware.b4a.keywords.Common.False);
return "";
}
public static String  _btncontrol_longclick() throws Exception{
anywheresoftware.b4a.keywords.Common.ToastMessageShow(BA.ObjectToCharSequence("Remote control settings"),anywheresoftware.b4a.keywords.Common.False);
return "";
}
public static String  _btnnetwork_click() throws Exception{
mostCurrent._serverpanel.setVisible(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btpanel.setVisible(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._tcppanel.setVisible(anywheresoftware.b4a.keywords.Common.True);
mostCurrent._pebblepanel.setVisible(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._brokerpanel.setVisible(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._userlistpanel.setVisible(anywheresoftware.b4a.keywords.Common.False);
return "";
}
public static String  _btnnetwork_longclick() throws Exception{
anywheresoftware.b4a.keywords.Common.ToastMessageShow(BA.ObjectToCharSequence("Network settings"),anywheresoftware.b4a.keywords.Common.False);
return "";
}
public static String  _btnpebble_click() throws Exception{
mostCurrent._serverpanel.setVisible(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btpanel.setVisible(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._tcppanel.setVisible(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._pebblepanel.setVisible(anywheresoftware.b4a.keywords.Common.True);
mostCurrent._brokerpanel.setVisible(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._userlistpanel.setVisible(anywheresoftware.b4a.keywords.Common.False);
return "";
}
public static String  _btnpebble_longclick() throws Exception{
anywheresoftware.b4a.keywords.Common.ToastMessageShow(BA.ObjectToCharSequence("Pebble smartwatch settings"),anywheresoftware.b4a.keywords.Common.False);
return "";
}
public static String  _btnstimbroker_click() throws Exception{
mostCurrent._serverpanel.setVisible(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btpanel.setVisible(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._tcppanel.setVisible(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._pebblepanel.setVisible(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._brokerpanel.setVisible(anywheresoftware.b4a.keywords.Common.True);
mostCurrent._userlistpanel.setVisible(anywheresoftware.b4a.keywords.Common.False);
return "";
}
public static String  _btnstimbroker_longclick() throws Exception{
anywheresoftware.b4a.keywords.Common.ToastMessageShow(BA.ObjectToCharSequence("StimBroker settings"),anywheresoftware.b4a.keywords.Common.False);
return "";
}
public static String  _btnusers_click() throws Exception{
mostCurrent._serverpanel.setVisible(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btpanel.setVisible(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._tcppanel.setVisible(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._pebblepanel.setVisible(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._brokerpanel.setVisible(anywheresoftware.b4a.keywords.Common.False);
// Rebuilt before the panel is shown, so the rows reflect the map as reloaded from the file.
_builduserlist();
mostCurrent._userlistpanel.setVisible(anywheresoftware.b4a.keywords.Common.True);
return "";
}
public static String  _btnusers_longclick() throws Exception{
anywheresoftware.b4a.keywords.Common.ToastMessageShow(BA.ObjectToCharSequence("StimBroker users"),anywheresoftware.b4a.keywords.Common.False);
return "";
}
/**
 * When StartDiscovery returns false an error toast appears. Otherwise the progress dialog stays up
 * until _btadmin_discoveryfinished hides it.
 */
public static String  _btscan_click() throws Exception{
if (anywheresoftware.b4a.keywords.Common.Not(_btadmin.StartDiscovery())) { 
anywheresoftware.b4a.keywords.Common.ToastMessageShow(BA.ObjectToCharSequence("Error discovering devices"),anywheresoftware.b4a.keywords.Common.True);}
else {
anywheresoftware.b4a.keywords.Common.ProgressDialogShow(mostCurrent.activityBA,BA.ObjectToCharSequence("Searching for devices"));};
return "";
}
/**
 * Rebuilds the user list from the friend map. It first initialises the map if needed and loads the
 * brokerusers file into it through ReadMap2 when the file exists. It then clears the list and adds
 * one row per entry, with a label and a spinner showing that entry's option.
 */
public static String  _builduserlist() throws Exception{
anywheresoftware.b4a.objects.PanelWrapper _row = null;
anywheresoftware.b4a.objects.LabelWrapper _nl = null;
anywheresoftware.b4a.objects.SpinnerWrapper _sp = null;
int _p = 0;
int _index = 0;
if (mostCurrent._estim._brokerfriends.IsInitialized()==anywheresoftware.b4a.keywords.Common.False) { 
mostCurrent._estim._brokerfriends.Initialize();
 };
if (anywheresoftware.b4a.keywords.Common.File.Exists(anywheresoftware.b4a.keywords.Common.File.getDirInternal(),"brokerusers")) { 
mostCurrent._estim._brokerfriends = anywheresoftware.b4a.keywords.Common.File.ReadMap2(anywheresoftware.b4a.keywords.Common.File.getDirInternal(),"brokerusers",mostCurrent._estim._brokerfriends);
 };
mostCurrent._userlistview._clear();
// An empty map only shows a toast and leaves the list cleared.
if (mostCurrent._estim._brokerfriends.getSize()==0) { 
anywheresoftware.b4a.keywords.Common.ToastMessageShow(BA.ObjectToCharSequence("No StimBroker users have been added to your list"),anywheresoftware.b4a.keywords.Common.False);
 }else {
_p = (int) (mostCurrent._userlistpanel.getWidth()-anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (10)));
{
final int step7 = 1;
final int limit7 = (int) (mostCurrent._estim._brokerfriends.getSize()-1);
for (_index = (int) (0) ; (step7 > 0 && _index <= limit7) || (step7 < 0 && _index >= limit7); _index = ((int)(0 + _index + step7))) {
_row = new anywheresoftware.b4a.objects.PanelWrapper();
_row.Initialize(mostCurrent.activityBA,"");
_nl = new anywheresoftware.b4a.objects.LabelWrapper();
_nl.Initialize(mostCurrent.activityBA,"");
_sp = new anywheresoftware.b4a.objects.SpinnerWrapper();
_sp.Initialize(mostCurrent.activityBA,"opt");
_sp.AddAll(anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{"Accept","Ask","Reject","Autoconnect"}));
// Stored values map to spinner items: "accept" to 0, "reject" to 2, "auto" to 3, and "ask" or any
// other value to 1 (Ask). Example: "reject" hits case 1 and selects index 2.
switch (BA.switchObjectToInt(mostCurrent._estim._brokerfriends.GetValueAt(_index),"accept","reject","auto")) {
case 0:
_sp.setSelectedIndex((int) (0));
 break;
case 1:
_sp.setSelectedIndex((int) (2));
 break;
case 2:
_sp.setSelectedIndex((int) (3));
 break;
default:
_sp.setSelectedIndex((int) (1));
 break;
}
;
_sp.setTag((Object)(mostCurrent._estim._brokerfriends.GetKeyAt(_index)));
_nl.setText(BA.ObjectToCharSequence(mostCurrent._estim._brokerfriends.GetKeyAt(_index)));
_row.AddView((android.view.View)(_nl.getObject()),(int) (0),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (12)),(int) (_p-anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (75))),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (40)));
_row.AddView((android.view.View)(_sp.getObject()),(int) (_p-anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (155))),(int) (0),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (150)),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (40)));
mostCurrent._userlistview._add(_row,anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (44)),(Object)(mostCurrent._estim._brokerfriends.GetKeyAt(_index)));
 }
};
 };
return "";
}
/**
 * Saves the chosen connection type and switches to its panel. Only USB enables server mode and
 * restores its saved check state; USB also enables Bluetooth through _btadmin. Every other type
 * unchecks and disables server mode.
 */
public static String  _connection_itemclick(int _position,Object _value) throws Exception{
switch (_position) {
case 0:
mostCurrent._statemanager._setsetting(mostCurrent.activityBA,"connectionType","TCP");
_btnnetwork_click();
mostCurrent._servermode.setChecked(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._servermode.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._rcsettings.setText(BA.ObjectToCharSequence("Remote control not available"));
 break;
case 1:
mostCurrent._statemanager._setsetting(mostCurrent.activityBA,"connectionType","USB");
_btncontrol_click();
_btadmin.Enable();
mostCurrent._servermode.setEnabled(anywheresoftware.b4a.keywords.Common.True);
if ((mostCurrent._statemanager._getsetting2(mostCurrent.activityBA,"enableServer","")).equals("yes")) { 
mostCurrent._servermode.setChecked(anywheresoftware.b4a.keywords.Common.True);
 }else {
mostCurrent._servermode.setChecked(anywheresoftware.b4a.keywords.Common.False);
 };
mostCurrent._rcsettings.setText(BA.ObjectToCharSequence("Remote control settings"));
 break;
case 2:
mostCurrent._statemanager._setsetting(mostCurrent.activityBA,"connectionType","BT");
_btnbluetooth_click();
// Shows the stored BTname, or an empty name if no device has been chosen yet.
mostCurrent._devicename.setText(BA.ObjectToCharSequence("Current selected device: "+mostCurrent._statemanager._getsetting2(mostCurrent.activityBA,"BTname","")));
mostCurrent._servermode.setChecked(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._servermode.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._rcsettings.setText(BA.ObjectToCharSequence("Remote control not available"));
 break;
case 3:
mostCurrent._statemanager._setsetting(mostCurrent.activityBA,"connectionType","BROKER");
_btnstimbroker_click();
mostCurrent._servermode.setChecked(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._servermode.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._rcsettings.setText(BA.ObjectToCharSequence("Remote control not available"));
 break;
}
;
return "";
}
/**
 * Stores the checkbox state as "yes" or "no", the values _activity_resume compares against. The
 * watchdog, pebbleRestore and pebbleTether handlers use the same scheme.
 */
public static String  _correcterrors_checkedchange(boolean _checked) throws Exception{
if (_checked==anywheresoftware.b4a.keywords.Common.True) { 
mostCurrent._statemanager._setsetting(mostCurrent.activityBA,"correctErrors","yes");
 }else {
mostCurrent._statemanager._setsetting(mostCurrent.activityBA,"correctErrors","no");
 };
return "";
}
public static String  _discovery_packetarrived(anywheresoftware.b4a.objects.SocketWrapper.UDPSocket.UDPPacket _packet) throws Exception{
anywheresoftware.b4a.agraham.byteconverter.ByteConverter _bc = null;
byte[] _bb = null;
String _tmp = "";
// Any exception is recorded as the last exception and logged instead of propagating out of the
// event.
try { _bc = new anywheresoftware.b4a.agraham.byteconverter.ByteConverter();
_bb = new byte[_packet.getLength()];
;
// Only the packet's own length is copied from its offset, because the 8192-byte receive buffer set
// in _hostiplabel_click is usually larger than the payload.
_bc.ArrayCopy(_packet.getData(),(int) (_packet.getOffset()),_bb,(int) (0),_packet.getLength());
_tmp = _bc.StringFromBytes(_bb,"UTF8");
// the packet text is taken as the host name; listening stops once it changes
if ((_tmp).equals(mostCurrent._tcphostname.getText()) == false) { 
mostCurrent._tcphostname.setText(BA.ObjectToCharSequence(_tmp));
mostCurrent._discovery.Close();
 };
 } 
       catch (Exception e) {
			processBA.setLastException(e);
anywheresoftware.b4a.keywords.Common.LogImpl("07012363",BA.ObjectToString(anywheresoftware.b4a.keywords.Common.LastException(mostCurrent.activityBA)),0);
 };
return "";
}
/**
 * Opens a web page in the browser through a view intent.
 */
public static String  _estimad_click() throws Exception{
anywheresoftware.b4a.phone.Phone.PhoneIntents _p = null;
_p = new anywheresoftware.b4a.phone.Phone.PhoneIntents();
anywheresoftware.b4a.keywords.Common.StartActivity(processBA,(Object)(_p.OpenBrowser("http://affiliate.shop.example/index.php/aff_tools/partner/tool/banners/8")));
return "";
}
/**
 * Runs on every create before activity_create. It replaces every view wrapper with a fresh one so
 * LoadLayout binds them to the new views, resets _localip and sets the discovery port.
 */
public static String  _globals() throws Exception{
mostCurrent._save = new anywheresoftware.b4a.objects.ButtonWrapper();
mostCurrent._connection = new anywheresoftware.b4a.objects.SpinnerWrapper();
mostCurrent._listenvia = new anywheresoftware.b4a.objects.SpinnerWrapper();
mostCurrent._servermode = new anywheresoftware.b4a.objects.CompoundButtonWrapper.CheckBoxWrapper();
mostCurrent._serverpanel = new anywheresoftware.b4a.objects.PanelWrapper();
mostCurrent._btpanel = new anywheresoftware.b4a.objects.PanelWrapper();
mostCurrent._btscan = new anywheresoftware.b4a.objects.ButtonWrapper();
mostCurrent._serverstat = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._tcphostname = new anywheresoftware.b4a.objects.EditTextWrapper();
mostCurrent._tcppanel = new anywheresoftware.b4a.objects.PanelWrapper();
mostCurrent._tcpport = new anywheresoftware.b4a.objects.EditTextWrapper();
mostCurrent._devicename = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._estimad = new anywheresoftware.b4a.objects.ImageViewWrapper();
mostCurrent._localip = "";
mostCurrent._watchdog = new anywheresoftware.b4a.objects.CompoundButtonWrapper.CheckBoxWrapper();
mostCurrent._correcterrors = new anywheresoftware.b4a.objects.CompoundButtonWrapper.CheckBoxWrapper();
mostCurrent._brokerpanel = new anywheresoftware.b4a.objects.PanelWrapper();
mostCurrent._brokerid = new anywheresoftware.b4a.objects.EditTextWrapper();
mostCurrent._appinfo = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._brokeruseropts = new anywheresoftware.b4a.objects.ImageViewWrapper();
mostCurrent._adduser = new anywheresoftware.b4a.objects.ImageViewWrapper();
mostCurrent._saveusers = new anywheresoftware.b4a.objects.ButtonWrapper();
mostCurrent._userlistpanel = new anywheresoftware.b4a.objects.PanelWrapper();
mostCurrent._userlistview = new org.galvora.estimandroid2.customlistview();
mostCurrent._shareicon = new anywheresoftware.b4a.objects.ImageViewWrapper();
mostCurrent._pebblepanel = new anywheresoftware.b4a.objects.PanelWrapper();
mostCurrent._pebbletitle = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._pebbleinfo = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._pebbletether = new anywheresoftware.b4a.objects.CompoundButtonWrapper.CheckBoxWrapper();
mostCurrent._pebblerestore = new anywheresoftware.b4a.objects.CompoundButtonWrapper.CheckBoxWrapper();
mostCurrent._brokerpin = new anywheresoftware.b4a.objects.EditTextWrapper();
mostCurrent._brokerinfo = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._brokerprofile = new anywheresoftware.b4a.objects.EditTextWrapper();
mostCurrent._discovery = new anywheresoftware.b4a.objects.SocketWrapper.UDPSocket();
_dport = 37846;
mostCurrent._btnbluetooth = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._btncontrol = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._btnnetwork = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._btnpebble = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._btnstimbroker = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._btnusers = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._rcsettings = new anywheresoftware.b4a.objects.LabelWrapper();
return "";
}
/**
 * Restarts UDP listening on _dport with a receive buffer of 2^13 = 8192 bytes. Closing first lets
 * a repeated tap reopen the port. _discovery_packetarrived handles the replies.
 */
public static String  _hostiplabel_click() throws Exception{
anywheresoftware.b4a.keywords.Common.ToastMessageShow(BA.ObjectToCharSequence("Scanning for Estim servers"),anywheresoftware.b4a.keywords.Common.False);
mostCurrent._discovery.Close();
mostCurrent._discovery.Initialize(processBA,"discovery",_dport,(int) (Math.pow(2,13)));
return "";
}
/**
 * Stores the listen method. The server status label, which shows the wifi address and port, is
 * visible only for TCP.
 */
public static String  _listenvia_itemclick(int _position,Object _value) throws Exception{
switch (_position) {
case 0:
mostCurrent._statemanager._setsetting(mostCurrent.activityBA,"listenVia","TCP");
mostCurrent._serverstat.setVisible(anywheresoftware.b4a.keywords.Common.True);
 break;
case 1:
mostCurrent._statemanager._setsetting(mostCurrent.activityBA,"listenVia","BT");
mostCurrent._serverstat.setVisible(anywheresoftware.b4a.keywords.Common.False);
 break;
case 2:
mostCurrent._statemanager._setsetting(mostCurrent.activityBA,"listenVia","BROKER");
mostCurrent._serverstat.setVisible(anywheresoftware.b4a.keywords.Common.False);
 break;
case 3:
mostCurrent._statemanager._setsetting(mostCurrent.activityBA,"listenVia","PEBBLE");
mostCurrent._serverstat.setVisible(anywheresoftware.b4a.keywords.Common.False);
 break;
}
;
return "";
}
/**
 * Shared handler for every row spinner. The sender's tag is the nickname, and the position maps
 * back to the stored value, the reverse of the mapping in _builduserlist. Changes reach the file
 * only when _saveusers_click runs.
 */
public static String  _opt_itemclick(int _position,Object _value) throws Exception{
anywheresoftware.b4a.objects.SpinnerWrapper _sp = null;
_sp = new anywheresoftware.b4a.objects.SpinnerWrapper();
_sp.setObject((anywheresoftware.b4a.objects.SpinnerWrapper.B4ASpinner)(anywheresoftware.b4a.keywords.Common.Sender(mostCurrent.activityBA)));
switch (_position) {
case 0:
mostCurrent._estim._brokerfriends.Put(_sp.getTag(),(Object)("accept"));
 break;
case 1:
mostCurrent._estim._brokerfriends.Put(_sp.getTag(),(Object)("ask"));
 break;
case 2:
mostCurrent._estim._brokerfriends.Put(_sp.getTag(),(Object)("reject"));
 break;
case 3:
mostCurrent._estim._brokerfriends.Put(_sp.getTag(),(Object)("auto"));
 break;
}
;
return "";
}
/**
 * Copies the bundled file from assets to external storage once, then starts an intent that points
 * at it with a file URI, the component named in SetComponent and a generic binary type.
 */
public static String  _pebbleinfo_longclick() throws Exception{
anywheresoftware.b4a.objects.IntentWrapper _i = null;
anywheresoftware.b4a.keywords.Common.ToastMessageShow(BA.ObjectToCharSequence("Sideloading estim app to your Pebble"),anywheresoftware.b4a.keywords.Common.False);
if (anywheresoftware.b4a.keywords.Common.File.Exists(anywheresoftware.b4a.keywords.Common.File.getDirDefaultExternal(),"Estim_4_Pebble.pbw")==anywheresoftware.b4a.keywords.Common.False) { 
anywheresoftware.b4a.keywords.Common.File.Copy(anywheresoftware.b4a.keywords.Common.File.getDirAssets(),"Estim_4_Pebble.pbw",anywheresoftware.b4a.keywords.Common.File.getDirDefaultExternal(),"Estim_4_Pebble.pbw");};
_i = new anywheresoftware.b4a.objects.IntentWrapper();
_i.Initialize2("file://"+anywheresoftware.b4a.keywords.Common.File.Combine(anywheresoftware.b4a.keywords.Common.File.getDirDefaultExternal(),"Estim_4_Pebble.pbw"),(int) (0));
_i.SetComponent("com.getpebble.android");
_i.SetType("application/octet-stream");
anywheresoftware.b4a.keywords.Common.StartActivity(processBA,(Object)(_i.getObject()));
return "";
}
public static String  _pebblerestore_checkedchange(boolean _checked) throws Exception{
if (_checked==anywheresoftware.b4a.keywords.Common.True) { 
mostCurrent._statemanager._setsetting(mostCurrent.activityBA,"pebbleRestore","yes");
 }else {
mostCurrent._statemanager._setsetting(mostCurrent.activityBA,"pebbleRestore","no");
 };
return "";
}
public static String  _pebbletether_checkedchange(boolean _checked) throws Exception{
if (_checked==anywheresoftware.b4a.keywords.Common.True) { 
mostCurrent._statemanager._setsetting(mostCurrent.activityBA,"pebbleTether","yes");
 }else {
mostCurrent._statemanager._setsetting(mostCurrent.activityBA,"pebbleTether","no");
 };
return "";
}
/**
 * Runs once per process through initializeProcessGlobals, so the Bluetooth admin, the found-device
 * list, the selected device and the server socket wrapper outlive any single instance.
 */
public static String  _process_globals() throws Exception{
_btadmin = new anywheresoftware.b4a.objects.Serial.BluetoothAdmin();
_founddevices = new anywheresoftware.b4a.objects.collections.List();
_selecteddevice = new org.galvora.estimandroid2.estim._nameandmac();
_wifilink = new anywheresoftware.b4a.objects.SocketWrapper.ServerSocketWrapper();
return "";
}
/**
 * Stops discovery if it was started, calls _savesettings and closes the screen. Individual edits
 * went through _setsetting as they were made; this is the only _savesettings call here.
 */
public static String  _save_click() throws Exception{
if (mostCurrent._discovery.IsInitialized()) { 
mostCurrent._discovery.Close();};
mostCurrent._statemanager._savesettings(mostCurrent.activityBA);
mostCurrent._activity.Finish();
return "";
}
/**
 * Writes the friend map to the brokerusers file in internal storage, the same file _builduserlist
 * reads back.
 */
public static String  _saveusers_click() throws Exception{
if (mostCurrent._estim._brokerfriends.IsInitialized()) { 
anywheresoftware.b4a.keywords.Common.File.WriteMap(anywheresoftware.b4a.keywords.Common.File.getDirInternal(),"brokerusers",mostCurrent._estim._brokerfriends);
 };
return "";
}
/**
 * Stores "yes" or "no". Enabling it while the saved connection type is not USB still stores "yes",
 * but shows a warning toast.
 */
public static String  _servermode_checkedchange(boolean _checked) throws Exception{
if (_checked==anywheresoftware.b4a.keywords.Common.True) { 
mostCurrent._statemanager._setsetting(mostCurrent.activityBA,"enableServer","yes");
if ((mostCurrent._statemanager._getsetting(mostCurrent.activityBA,"connectionType")).equals("USB") == false) { 
anywheresoftware.b4a.keywords.Common.ToastMessageShow(BA.ObjectToCharSequence("ALERT: Remote control is only possible with a USB connection to your 2B"),anywheresoftware.b4a.keywords.Common.True);
 };
 }else {
mostCurrent._statemanager._setsetting(mostCurrent.activityBA,"enableServer","no");
 };
return "";
}
/**
 * Requires a saved brokernick; without one a toast explains and no email is built. The body is
 * assembled in three steps, adding a connect link and the nickname, and is then handed to an email
 * app through its intent.
 */
public static String  _shareicon_click() throws Exception{
anywheresoftware.b4a.phone.Phone.Email _em = null;
if ((mostCurrent._statemanager._getsetting2(mostCurrent.activityBA,"brokernick","")).equals("")) { 
anywheresoftware.b4a.keywords.Common.ToastMessageShow(BA.ObjectToCharSequence("Set up your broker id and connect at least once before sharing a link"),anywheresoftware.b4a.keywords.Common.True);
 }else {
_em = new anywheresoftware.b4a.phone.Phone.Email();
_em.Subject = "Do you want to zap me?";
_em.Body = "You can take remote control of my E-Stim Systems 2B over the internet.\n\nDownload the app from https://relay.example/try.php"+" - you may need to allow installation from unknown sources first.\n\nThen just click on the link below to connect to me.";
_em.Body = _em.Body+"\n\nhttps://connect.broker.example/"+mostCurrent._statemanager._getsetting(mostCurrent.activityBA,"brokernick");
_em.Body = _em.Body+"\n\nYou can also connect from Windows, Mac or Linux. Just download the app, set up a StimBroker id, and connect to me, using the name "+mostCurrent._statemanager._getsetting(mostCurrent.activityBA,"brokernick");
anywheresoftware.b4a.keywords.Common.StartActivity(processBA,(Object)(_em.GetIntent()));
 };
return "";
}
public static String  _tcphostname_textchanged(String _old,String _new) throws Exception{
// An empty host is never saved, so clearing the field keeps the previous estimhost.
if (_old.equals(_new)==anywheresoftware.b4a.keywords.Common.False && (_new).equals("") == false) { 
mostCurrent._statemanager._setsetting(mostCurrent.activityBA,"estimhost",_new);
 };
return "";
}
public static String  _tcpport_textchanged(String _old,String _new) throws Exception{
if (_old.equals(_new)==anywheresoftware.b4a.keywords.Common.False) { 
mostCurrent._statemanager._setsetting(mostCurrent.activityBA,"estimport",_new);
 };
return "";
}
/**
 * A long click removes the user. The item value is the nickname key, so the map entry and the list
 * row go together. The removal is persisted only by _saveusers_click.
 */
public static String  _ulv_itemlongclick(int _index,Object _value) throws Exception{
String _k = "";
_k = BA.ObjectToString(_value);
mostCurrent._estim._brokerfriends.Remove((Object)(_k));
mostCurrent._userlistview._removeat(_index);
return "";
}
/**
 * Stores the watchdog setting as "yes" or "no" for _activity_resume to read back.
 */
public static String  _watchdog_checkedchange(boolean _checked) throws Exception{
if (_checked==anywheresoftware.b4a.keywords.Common.True) { 
mostCurrent._statemanager._setsetting(mostCurrent.activityBA,"enableWatchdog","yes");
 }else {
mostCurrent._statemanager._setsetting(mostCurrent.activityBA,"enableWatchdog","no");
 };
return "";
}
}
