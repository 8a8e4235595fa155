/*
 * Runs an Android service that accepts one remote controller at a time, over Bluetooth serial or
 * TCP depending on the "listenVia" setting, and passes the text lines it receives to the estim
 * module. The nested receiver and the lifecycle overrides only forward into processBA, which
 * raises the lowercase _service_* and event subs further down by name. In TCP mode a timer
 * broadcasts the Wi-Fi IP over UDP until a client connects. When the stream ends, the terminated
 * handler re-arms listening and advertising. All connection state lives in static fields shared by
 * these handlers, so they assume a single running instance.
 */
package org.galvora.estimandroid2;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.ServiceHelper;

public class listener extends Service {
	/**
	 * Restarts the service for any broadcast it receives. The original intent is kept as an extra
	 * so that handleStart can give it to service_start.
	 */
	public static class listener_BR extends android.content.BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			BA.LogInfo("** Receiver (listener) OnReceive **");
			android.content.Intent in = new android.content.Intent(context, listener.class);
			if (intent != null)
				in.putExtra("b4a_internal_intent", intent);
			ServiceHelper.StarterHelper.startServiceFromReceiver (context, in, false, BA.class);
		}

	}
    /**
     * Set in onCreate and cleared in onDestroy. The static handlers reach instance fields such as
     * _estim and _statemanager through it, so they expect the service to be alive when they run.
     */
    static listener mostCurrent;
	/**
	 * Built once per process and kept across service restarts, since onCreate only creates it
	 * while it is still null.
	 */
	public static BA processBA;
    private ServiceHelper _service;

    public static Class<?> getObject() {
        return listener.class;
    }

@Override
	public void onCreate() {
        super.onCreate();
        mostCurrent = this;
        // Process-wide setup runs only on the first creation. It builds the runtime context, calls
        // initializeProcessGlobals on the main class by reflection, and indexes this class's subs
        // so that events can be raised by name.
        if (processBA == null) {
		    processBA = new BA(this, null, null, "org.galvora.estimandroid2", "org.galvora.estimandroid2.listener");
			if (anywheresoftware.b4a.BA.isShellModeRuntimeCheck(processBA)) {
				processBA.raiseEvent2(null, true, "SHELL", false);
			}
			 try { 
				Class.forName(BA.applicationContext.getPackageName() + ".main").getMethod("initializeProcessGlobals").invoke(null, null);
             } 
             catch (Exception e) {
                 // A reflection failure aborts creation instead of running with globals that were
                 // never set.
                 throw new RuntimeException(e);
             }
            processBA.loadHtSubs(this.getClass());
            ServiceHelper.init();
        }
        _service = new ServiceHelper(this);
        processBA.service = this;
        if (anywheresoftware.b4a.BA.isShellModeRuntimeCheck(processBA)) {
			processBA.raiseEvent2(null, true, "CREATE", true, "org.galvora.estimandroid2.listener", processBA, _service, anywheresoftware.b4a.keywords.Common.Density);
		}
        // service_create is raised here only when the starter helper allows it. Otherwise
        // onStartCommand queues it behind the layout wait, together with the first start.
        if (ServiceHelper.StarterHelper.startFromServiceCreate(processBA, true)) {
            processBA.setActivityPaused(false);
            BA.LogInfo("*** Service (listener) Create ***");
            processBA.raiseEvent(null, "service_create");
        }
        processBA.runHook("oncreate", this, null);
		
	}
		/**
		 * The legacy onStart entry point goes through onStartCommand, so both paths share the same
		 * start handling.
		 */
		@Override
	public void onStart(android.content.Intent intent, int startId) {
		onStartCommand(intent, 0, 0);
    }
    @Override
    public int onStartCommand(final android.content.Intent intent, int flags, int startId) {
   		// If the helper takes the runnable, it runs handleStart itself and nothing else happens
   		// here. Otherwise create and start are queued to run together once the layout wait ends,
   		// and the wait is removed afterwards.
   		if (ServiceHelper.StarterHelper.onStartCommand(processBA, new Runnable() {
			public void run() {
		    	handleStart(intent);
			}}))
			;
		else {
			ServiceHelper.StarterHelper.addWaitForLayout (new Runnable() {
				public void run() {
					processBA.setActivityPaused(false);
                    BA.LogInfo("** Service (listener) Create **");
                    processBA.raiseEvent(null, "service_create");
					handleStart(intent);
					ServiceHelper.StarterHelper.removeWaitForLayout();
				}
			});
		}
        processBA.runHook("onstartcommand", this, new Object[] {intent, flags, startId});
		// Not sticky: once the system kills the process, the service is not recreated until
		// something starts it again.
		return Service.START_NOT_STICKY;
    }
    @Override
    public void onTaskRemoved(android.content.Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        
    }
    private void handleStart(android.content.Intent intent) {
    	BA.LogInfo("** Service (listener) Start **");
    	// Looks up service_start in the table built by loadHtSubs. A wrapped intent is passed only
    	// when that sub declares a parameter, and nothing happens if the sub does not exist.
    	java.lang.reflect.Method startEvent = processBA.htSubs.get("service_start");
    	if (startEvent != null) {
    		if (startEvent.getParameterTypes().length > 0) {
    			anywheresoftware.b4a.objects.IntentWrapper iw = ServiceHelper.StarterHelper.handleStartIntent(intent, _service, processBA);
    			processBA.raiseEvent(null, "service_start", iw);
    		}
    		else {
    			processBA.raiseEvent(null, "service_start");
    		}
    	}
    }
	
	@Override
	public void onDestroy() {
        super.onDestroy();
        BA.LogInfo("** Service (listener) Destroy **");
		// service_destroy is raised before processBA.service and mostCurrent are cleared, because
		// it reads mostCurrent._statemanager and mostCurrent._service.
		processBA.raiseEvent(null, "service_destroy");
        processBA.service = null;
		mostCurrent = null;
		processBA.setActivityPaused(true);
        processBA.runHook("ondestroy", this, null);
	}

@Override
	public android.os.IBinder onBind(android.content.Intent intent) {
		return null;
	}

public anywheresoftware.b4a.keywords.Common __c = null;
public static anywheresoftware.b4a.objects.Serial _serverbt = null;
public static anywheresoftware.b4a.objects.SocketWrapper.ServerSocketWrapper _servertcp = null;
public static org.galvora.estimandroid2.asyncstreamstext _serverstream = null;
/**
 * Set by the two connect handlers and cleared by the error and terminated handlers. It decides
 * whether _sendresponse writes anything and whether _service_destroy closes the stream.
 */
public static boolean _serverconnected = false;
public static int _portnumber = 0;
/**
 * Starts as loopback and is replaced with the Wi-Fi IP when TCP listening begins.
 */
public static String _serverip = "";
public static int _advertisingport = 0;
public static anywheresoftware.b4a.objects.SocketWrapper.UDPSocket _advertisingudp = null;
public static anywheresoftware.b4a.objects.Timer _advertisingtimer = null;
public static anywheresoftware.b4a.randomaccessfile.B4XSerializator _serializator = null;
public anywheresoftware.b4a.samples.httputils2.httputils2service _httputils2service = null;
public org.galvora.estimandroid2.main _main = null;
public org.galvora.estimandroid2.estimsettings _estimsettings = null;
public org.galvora.estimandroid2.estim _estim = null;
public org.galvora.estimandroid2.brokerchat _brokerchat = null;
public org.galvora.estimandroid2.statemanager _statemanager = null;
// Broadcasts this device's Wi-Fi IP over UDP so clients can find the server
public static String  _at_tick() throws Exception{
String _s = "";
anywheresoftware.b4a.objects.SocketWrapper.UDPSocket.UDPPacket _packet = null;
_s = _getbroadcastaddress();
// When no interface reports a broadcast address, this tick sends nothing and the next tick tries
// again. The payload is the Wi-Fi IP as UTF-8 text, sent to the advertising port on that broadcast
// address.
if ((_s).equals("") == false) { 
_packet = new anywheresoftware.b4a.objects.SocketWrapper.UDPSocket.UDPPacket();
_packet.Initialize(_servertcp.GetMyWifiIP().getBytes("UTF8"),_s,_advertisingport);
_advertisingudp.Send(_packet);
 };
return "";
}
public static String  _btserver_connected(boolean _success) throws Exception{
// Raised for the "btServer" serial object. On success its streams are wrapped into the shared text
// stream, whose events come back to the serverStream handlers below. On failure nothing is done.
if (_success) { 
anywheresoftware.b4a.keywords.Common.ToastMessageShow(BA.ObjectToCharSequence("Remote connection via Bluetooth"),anywheresoftware.b4a.keywords.Common.True);
_serverstream._initialize(processBA,getObject(),"serverStream",(anywheresoftware.b4a.objects.streams.File.InputStreamWrapper)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.streams.File.InputStreamWrapper(), (java.io.InputStream)(_serverbt.getInputStream()))),(anywheresoftware.b4a.objects.streams.File.OutputStreamWrapper)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.streams.File.OutputStreamWrapper(), (java.io.OutputStream)(_serverbt.getOutputStream()))));
_serverconnected = anywheresoftware.b4a.keywords.Common.True;
 };
return "";
}
// Returns the broadcast address of the first non-loopback interface that has one, without the leading "/"
public static String  _getbroadcastaddress() throws Exception{
anywheresoftware.b4j.object.JavaObject _interfaces = null;
anywheresoftware.b4a.objects.collections.List _wans = null;
int _i2 = 0;
anywheresoftware.b4j.object.JavaObject _wan = null;
_interfaces = new anywheresoftware.b4j.object.JavaObject();
_interfaces.setObject((java.lang.Object)(_interfaces.InitializeStatic("java.net.NetworkInterface").RunMethod("getNetworkInterfaces",(Object[])(anywheresoftware.b4a.keywords.Common.Null))));
while (BA.ObjectToBoolean(_interfaces.RunMethod("hasMoreElements",(Object[])(anywheresoftware.b4a.keywords.Common.Null)))) {
_wan = new anywheresoftware.b4j.object.JavaObject();
_wan.setObject((java.lang.Object)(_interfaces.RunMethod("nextElement",(Object[])(anywheresoftware.b4a.keywords.Common.Null))));
// Loopback interfaces are skipped. The other interfaces are scanned in enumeration order, and each
// of their addresses in list order.
if ((_wan.RunMethod("isLoopback",(Object[])(anywheresoftware.b4a.keywords.Common.Null))).equals((Object)(anywheresoftware.b4a.keywords.Common.False))) { 
_wans = new anywheresoftware.b4a.objects.collections.List();
_wans.setObject((java.util.List)(_wan.RunMethod("getInterfaceAddresses",(Object[])(anywheresoftware.b4a.keywords.Common.Null))));
{
final int step21 = 1;
final int limit21 = (int) (_wans.getSize()-1);
_i2 = (int) (0) ;
for (;_i2 <= limit21 ;_i2 = _i2 + step21 ) {
// _wan is rewrapped to hold each InterfaceAddress in turn, since the interface object is not
// needed once its address list has been fetched.
_wan.setObject(_wans.Get(_i2));
Object _bc = _wan.RunMethod("getBroadcast",(Object[])(anywheresoftware.b4a.keywords.Common.Null));
if (_bc!= null) { 
return BA.ObjectToString(_bc).substring((int) (1));
 };
}
};
 };
 };
// Returns empty when no interface has a broadcast address, and _at_tick treats that as nothing to
// send.
return "";
}
/**
 * Runs through initializeProcessGlobals in onCreate, so these objects exist before any handler
 * runs. They are created here but only initialized later, in _service_start.
 */
public static String  _process_globals() throws Exception{
_serverbt = new anywheresoftware.b4a.objects.Serial();
_servertcp = new anywheresoftware.b4a.objects.SocketWrapper.ServerSocketWrapper();
_serverstream = new org.galvora.estimandroid2.asyncstreamstext();
_serverconnected = false;
// TCP port that _service_start listens on.
_portnumber = (int) (7846);
_serverip = "127.0.0.1";
// UDP port that is bound locally and is also the destination of each advertisement.
_advertisingport = (int) (37846);
_advertisingudp = new anywheresoftware.b4a.objects.SocketWrapper.UDPSocket();
_advertisingtimer = new anywheresoftware.b4a.objects.Timer();
_serializator = new anywheresoftware.b4a.randomaccessfile.B4XSerializator();
return "";
}
public static String  _sendresponse(String _s) throws Exception{
if (_serverconnected) { 
// Appends CR LF, so "ok" goes out as "ok\r\n". When no client is connected, the response is
// dropped without notice.
_serverstream._write(_s+BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr((int) (13)))+BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr((int) (10))));
 };
return "";
}
public static String  _serverstream_error() throws Exception{
// Closes the stream and clears the flag. Unlike the terminated handler, this handler does not
// start listening again.
_serverstream._close();
_serverconnected = anywheresoftware.b4a.keywords.Common.False;
anywheresoftware.b4a.keywords.Common.ToastMessageShow(BA.ObjectToCharSequence("Remote connection closed"),anywheresoftware.b4a.keywords.Common.True);
return "";
}
public static String  _serverstream_newtext(String _text) throws Exception{
// Lines are forwarded only while the estim module reports a connected unit; otherwise the line is
// dropped and a toast is shown.
if (mostCurrent._estim._connected) { 
// Lines starting with ";" are extended commands, the rest go to the unit as is
if (_text.startsWith(";")) { 
// doExtendedCommand and sendStimCommand are looked up by name at run time, so renaming either sub
// in estim only fails when a line arrives.
anywheresoftware.b4a.keywords.Common.CallSubNew2(processBA,(Object)(mostCurrent._estim.getObject()),"doExtendedCommand",(Object)(_text));
 }else {
anywheresoftware.b4a.keywords.Common.CallSubNew2(processBA,(Object)(mostCurrent._estim.getObject()),"sendStimCommand",(Object)(_text));
 };
 }else {
anywheresoftware.b4a.keywords.Common.ToastMessageShow(BA.ObjectToCharSequence("Not connected to eStim unit; remote control ignored"),anywheresoftware.b4a.keywords.Common.True);
 };
return "";
}
public static String  _serverstream_terminated() throws Exception{
_serverconnected = anywheresoftware.b4a.keywords.Common.False;
// The mode is read again from the settings. BT listens again on the serial object. TCP listens
// again, rebinds the UDP socket that was closed on connect, and turns advertising back on.
if ((mostCurrent._statemanager._getsetting(processBA,"listenVia")).equals("BT")) { 
_serverbt.Listen(processBA);
 }else {
_servertcp.Listen();
_advertisingudp.Initialize(processBA,"advertise",_advertisingport,(int) (8192));
_advertisingtimer.setEnabled(anywheresoftware.b4a.keywords.Common.True);
 };
return "";
}
/**
 * Nothing is set up at creation; the servers are started in _service_start.
 */
public static String  _service_create() throws Exception{
return "";
}
public static String  _service_destroy() throws Exception{
if (_serverconnected) { 
_serverstream._close();
 };
if ((mostCurrent._statemanager._getsetting(processBA,"listenVia")).equals("BT")) { 
_serverbt.Disconnect();
 }else {
_servertcp.Close();
_advertisingtimer.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_advertisingudp.Close();
 };
// Id 2 matches the StartForeground call in _service_start, so this removes the ongoing
// notification.
mostCurrent._service.StopForeground((int) (2));
return "";
}
public static String  _service_start(anywheresoftware.b4a.objects.IntentWrapper _startingintent) throws Exception{
anywheresoftware.b4a.objects.NotificationWrapper _n = null;
// Any listenVia value other than "BT", including empty, selects TCP.
if ((mostCurrent._statemanager._getsetting(processBA,"listenVia")).equals("BT")) { 
anywheresoftware.b4a.keywords.Common.LogImpl("014286853","Initialising BT server",0);
_serverbt.Initialize("btServer");
_serverbt.Listen(processBA);
 }else {
anywheresoftware.b4a.keywords.Common.LogImpl("014286857","Initialising TCP server",0);
// The "tcpServer" prefix sends accepted connections to _tcpserver_newconnection.
_servertcp.Initialize(processBA,_portnumber,"tcpServer");
_servertcp.Listen();
_serverip = _servertcp.GetMyWifiIP();
anywheresoftware.b4a.keywords.Common.ToastMessageShow(BA.ObjectToCharSequence("Listening for connections on "+_serverip),anywheresoftware.b4a.keywords.Common.True);
_advertisingudp.Initialize(processBA,"advertise",_advertisingport,(int) (8192));
// Every 5000 ms the "at" timer raises _at_tick, which advertises until a client connects.
_advertisingtimer.Initialize(processBA,"at",(long) (5*1000));
_advertisingtimer.setEnabled(anywheresoftware.b4a.keywords.Common.True);
 };
_n = new anywheresoftware.b4a.objects.NotificationWrapper();
_n.Initialize();
_n.setLight(anywheresoftware.b4a.keywords.Common.False);
_n.setSound(anywheresoftware.b4a.keywords.Common.False);
_n.setVibrate(anywheresoftware.b4a.keywords.Common.False);
// The notification is ongoing and silent, and tapping it opens main.
_n.setOnGoingEvent(anywheresoftware.b4a.keywords.Common.True);
_n.setIcon("notifyicon");
_n.SetInfoNew(processBA,BA.ObjectToCharSequence("eStim 4 Android"),BA.ObjectToCharSequence("Waiting for remote connections"),org.galvora.estimandroid2.main.getObject());
// Running in the foreground with this notification keeps the listener alive while it waits for
// connections.
mostCurrent._service.StartForeground((int) (2),(android.app.Notification)(_n.getObject()));
return "";
}
public static String  _tcpserver_newconnection(boolean _success,anywheresoftware.b4a.objects.SocketWrapper _newsocket) throws Exception{
if (_success) { 
anywheresoftware.b4a.keywords.Common.ToastMessageShow(BA.ObjectToCharSequence("Remote connection via TCP"),anywheresoftware.b4a.keywords.Common.True);
_serverstream._initialize(processBA,getObject(),"serverStream",(anywheresoftware.b4a.objects.streams.File.InputStreamWrapper)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.streams.File.InputStreamWrapper(), (java.io.InputStream)(_newsocket.getInputStream()))),(anywheresoftware.b4a.objects.streams.File.OutputStreamWrapper)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.streams.File.OutputStreamWrapper(), (java.io.OutputStream)(_newsocket.getOutputStream()))));
_serverconnected = anywheresoftware.b4a.keywords.Common.True;
// Advertising stops while a client is connected, and _serverstream_terminated starts it again. The
// ";system" extended command is then sent to estim.
_advertisingtimer.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_advertisingudp.Close();
anywheresoftware.b4a.keywords.Common.CallSubNew2(processBA,(Object)(mostCurrent._estim.getObject()),"doExtendedCommand",(Object)(";system"));
 };
return "";
}
}
