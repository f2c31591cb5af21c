/*
 * Finds VR servers on the local network by UDP broadcast and drives the in-VR menu for choosing
 * one. The constructor clears the server list, starts run on a new thread and blocks the caller
 * for one second. run broadcasts an echo datagram carrying the CDN string and stores each non-echo
 * reply's address prefix until connectionSelected closes the socket. It then waits for the menu to
 * close and for a response, which resetWaiting ends. connect turns the list into a menu, and
 * connectionSelected forwards the chosen entry to the page. Threads share state only through
 * static fields.
 */
package com.brivorio.android.lepton;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Vector;

public class VR_Client implements Runnable{

	// Make this false to disable sending echo commands periodically
	private static boolean CHECK_LOST_CONNECTION=false;
	
	private static double startConnectionTime=0;
	/**
	 * Set true by run once the socket closes; only resetWaiting clears it, which ends both wait
	 * loops.
	 */
	private static boolean WAITING_FOR_RESPONSE=false;
	/**
	 * Each entry is a reply's text up to and including its last '/'.
	 */
	public static Vector<String> VRServerIPAddress=new Vector<String>();
	public static boolean VR_MENU_MODE=false;
	// TO STOP UDP SOCKET ONLY
	private static boolean CLOSE_SOCKET=false;
	// Update WAIT_TIMEOUT for slower network
	private static double WAIT_TIMEOUT=2.0;
	// UDP PORT
	private static int UDP_PORT=27471;
	public static String SERVER_ADDRESS="255.255.255.255";
	
	private static DatagramSocket clientSocket;
	private static DatagramPacket echoPacket;
	private boolean CONNECTION_LOST=false;
	private double CONNECTION_LOST_TIMEOUT=2.0;
	private long CONNECTION_LOST_PERIOD=1000;  //[ms]
	private static double lastEchoTime;
	private static double lastEchoReplyTime;
	
	private static String selected;
	
	private static String TAG="Lepton";
	private static String [] menu;
	
    public VR_Client() {
	    	Log.w(TAG,"Create VR-Client object");
			VRServerIPAddress.clear();
            new Thread(this).start();
            ContentManagerQS.waitms(1000);
    }
 
    public void run() {
       	byte[] sendData;
        // Replies longer than 1024 bytes are truncated.
        byte[] receiveData = new byte[1024];

        do{  //repeats while lost connections are checked
        	try {
    			Log.w(TAG,"SEND TO UDP VR SERVER");
    			clientSocket = new DatagramSocket(UDP_PORT);
    	        clientSocket.setBroadcast(true);
    	        InetAddress IPAddress = InetAddress.getByName(SERVER_ADDRESS);
                String broadCastMessage="echo "+Lepton.CDN_FOR_VRSERVER;
                sendData=broadCastMessage.getBytes();
    	        echoPacket=new DatagramPacket(sendData, sendData.length, IPAddress, UDP_PORT);
				clientSocket.send(echoPacket);
				Log.w(TAG,"SENT TO UDP VR SERVER:echo");
				DatagramPacket receivePacket;
	            while (CLOSE_SOCKET==false){
	            	try{
		          	    receivePacket = new DatagramPacket(receiveData, receiveData.length);
		                // Blocks until a datagram arrives; closing the socket from
		                // connectionSelected makes this throw, which ends the loop.
		                clientSocket.receive(receivePacket);
	            	}
	            	catch (Exception e){
	            		Log.e(TAG,e.toString());
	            		break;
	            	}
	                String sentence = new String( receivePacket.getData(), 0, receivePacket.getLength());
	                Log.w(TAG,"FROM UDP VR SERVER:"+sentence);
	                // Replies starting with echo are skipped; all others count as server
	                // announcements.
	                if (sentence.startsWith("echo")==false){
	                	//sentence e.g.,192.168.10.208:127.0.0.1//cdn/qs/redis/VRMODULE
	                	String addr=sentence.substring(0,sentence.lastIndexOf("/")+1);
	                	if (VRServerIPAddress.contains(addr)==false){
	                		Log.w(TAG,"ADD SERVER:"+addr);
	                		VRServerIPAddress.add(addr);
	                	}
	                }
	            }
				clientSocket.close();
				CLOSE_SOCKET=false;
	    		Log.w(TAG,"***** UDP Socket closed");
	    		// Holds while connect's menu is shown.
	    		while(VR_MENU_MODE){
	    			Log.w(TAG,"Wating for menu to close");
	    			Thread.sleep(100);
	    		}
	    		WAITING_FOR_RESPONSE=true;
	    		while(WAITING_FOR_RESPONSE){
	    			Log.w(TAG,"Wating for VR server's response");
	    			Thread.sleep(100);
	    			// startConnectionTime was set when the selection was made, so after more than
	    			// 2.0 time units a hint dialog appears and the loop breaks.
	    			if (Lepton.getTime()-startConnectionTime>WAIT_TIMEOUT){
	    				LeptonVRDialog.createVRDialog(0,0,0, 1,0,0,
				    			 "Press 3D View on computer to get started."
				    			 ,"Arial",32);
	    				break;
	    			}
	    		}
	    		// If still unanswered, the stored selection is re-sent every second until
	    		// resetWaiting runs.
	    		while(WAITING_FOR_RESPONSE){
	    			Log.w(TAG,"Wating for apps's response");
	    			Thread.sleep(1000);
	    			connectionSelected(selected);
	    		}
	    		LeptonVRDialog.dismissVRDialog();
	            if (CHECK_LOST_CONNECTION){
		            CONNECTION_LOST=false;
		            lastEchoReplyTime=lastEchoTime=Lepton.getTimeSeconds();
		            Log.e(TAG,"Start sending echo messages");
		    		while (CONNECTION_LOST==false){
		    			sendEcho();
						Log.e(TAG,"Sent echo message");
		    			Thread.sleep(CONNECTION_LOST_PERIOD);
						Log.e(TAG,"lastEchoTime="+lastEchoTime+" lastEchoReplyTime="+lastEchoReplyTime);
				        // The link counts as lost once the last echo was sent more than
				        // CONNECTION_LOST_TIMEOUT after the last reply; the model is then unloaded
				        // and discovery restarts.
				        if (lastEchoTime-lastEchoReplyTime>CONNECTION_LOST_TIMEOUT){
			    			LeptonVRDialog.createVRDialog(0,0,0, 1,0,0,
					    			"Connection to VR server is lost."
					    			,"Arial",32);
			    			Thread.sleep(1000);
			    			CONNECTION_LOST=true;
			    			//Remove part of the content
			    			LeptonRenderer.unload3DModel();
							VRServerIPAddress.clear();
			    			connect();
				        }
		    		}
	    		}
        	}
            catch (Exception e) {
               // Errors are only printed; with CHECK_LOST_CONNECTION false the thread then ends.
               System.err.println(e);
            }
        } while (CHECK_LOST_CONNECTION);
    }
 
    public static void logout(){
    }
    
    public static void connect(){
		Log.w(TAG,"VR_Client.connect called");
	    //retrieve VRServerIPAddress from the format [IPADDR]:[IPADDR]//cdn/qs/redis/VRMODULE/
	    if (VRServerIPAddress.size()==0){
			Log.e(TAG,"***** Waiting for VR server to respond");
			LeptonVRDialog.createVRDialog(0,0,0, 1,0,0,
					"Waiting for VR server to respond",
					"Arial",32);
			if (clientSocket!=null){
		        try {
					Log.w(TAG,"SEND TO UDP VR SERVER:echo");
					clientSocket.send(echoPacket);
				} catch (IOException e) {
					Log.e(TAG,"Exception "+e.getMessage());
				}
			}
			Handler handler=new Handler();
			handler.postDelayed(new Runnable(){
		        @Override
				public void run() {
	    			Log.w(TAG,"******* Initiate re-connect");
			    	connect();
				}}, 3000); 
	    	return;
	    }
	    
	    if (Lepton.OCULUS_DEVICE==false){
	    	//Reset the head tracker's yaw
	    	VR.thisVR.getGvrView().recenterHeadTracker();
	    }
	    
	    // Menu indexes follow the list order at this moment, which connectionSelected relies on.
	    menu=new String[VRServerIPAddress.size()];
	    VRServerIPAddress.toArray(menu);
	    // Build text for menu items
	    String [] menuText=new String[VRServerIPAddress.size()];
	    for (int i=0;i<VRServerIPAddress.size();i++){
	    	// Each label uses the text before the first '/', e.g. "host:p".
	    	menuText[i]="Connect to "+menu[i].split("/")[0];
	    }
	    LeptonVRDialog.createVRMenu(
	    		0.8f,0.8f,0.8f, 0,0,0,
	    		menuText,"Arial",32);
	    //Control will come back to connectionSelected
	    VR_MENU_MODE=true;
    }
    
    public static void connectionSelected(String sensorID){
    	selected=sensorID;
    	Log.w(TAG,"connectionSelected sensorID="+sensorID);
    	// sensorID must be a decimal index into menu; other text or an out-of-range value throws.
    	int iselected=Integer.parseInt(sensorID);
    	String menuItem=menu[iselected];
    	Log.w(TAG,"connectionSelected menuItem="+menuItem);
    	String [] token=menuItem.split("/");
    	// For "h:p//ios/x" the split gives "h:p", "", "ios", so the module directory is cleared.
    	if (token.length>2)
	    	if (token[2].equals("ios"))
	    		ContentManagerQS.MODULE_DIR=null;
    	// send a string
   		String goCmd="connect('"+escapeJs(menuItem.substring(menuItem.indexOf("/")))+"');";
   		Log.w(TAG,goCmd);
		UI.thisUI.execute(goCmd,true);
    	
	    //stops waiting
	    startConnectionTime=Lepton.getTime();
	    // Closing unblocks the receive in run.
	    clientSocket.close();
	    CLOSE_SOCKET=true;
	    VR_MENU_MODE=false;
    }
	
    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String s){
    	StringBuilder sb=new StringBuilder(s.length());
    	for (int i=0;i<s.length();i++){
    		char c=s.charAt(i);
    		if (c=='\\' || c=='\'' || c=='"')
    			sb.append('\\').append(c);
    		else if (c<0x20 || c=='<' || c=='>' || c=='\u2028' || c=='\u2029')
    			sb.append(String.format("\\u%04x",(int)c));
    		else
    			sb.append(c);
    	}
    	return sb.toString();
    }
	
    public static void resetWaiting(){
        WAITING_FOR_RESPONSE=false;
        startConnectionTime=0.0;
	}
    
    public static void requestSceneState(){
		Log.w(TAG,"lepton.sendToServer('lepton.requestSceneState')");
		UI.thisUI.execute("lepton.sendToServer('lepton.requestSceneState')",true);
    }
    
    //SEND ECHO
    public static void sendEcho(){
		Log.w(TAG,"lepton.sendToServer('echo')");
		UI.thisUI.execute("lepton.sendToServer('echo')",true);
		lastEchoTime=Lepton.getTime();
    }

    //RECEIVES ECHO REPLY
    public static void echoReply(){
		lastEchoReplyTime=Lepton.getTime();
		Log.w(TAG,"Echo reply received");
    }

}
