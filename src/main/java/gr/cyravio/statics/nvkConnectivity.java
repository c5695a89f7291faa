/*
 * Reports the device's network state through Android's ConnectivityManager and TelephonyManager,
 * both fetched from the static nvkGeneral.ApplicationContext. getNetworkInfo supplies the active
 * NetworkInfo to the isConnected checks, which treat a null result as not connected.
 * isConnectedFast passes the network's type and subtype to isConnectionFast, which rates Wi-Fi as
 * fast and rates mobile links with a fixed table of radio subtypes. Two other helpers return
 * display names, one for the active network's type and one for the telephony network type. Nothing
 * is cached, so each call queries the system service again.
 */
package gr.cyravio.statics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/** @hide */
public class nvkConnectivity
{

    /**
     * ApplicationContext is used without a null check, so it must be set before any method here
     * runs. The result is null when no network is active.
     */
    public static NetworkInfo getNetworkInfo()
    {
    	ConnectivityManager cm = (ConnectivityManager) nvkGeneral.ApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public static boolean isConnected()
    {
        NetworkInfo info = getNetworkInfo();
        // Without the null check, a device with no active network would throw a
        // NullPointerException instead of reporting false.
        return (info != null && info.isConnected());
    }

    public static boolean isConnectedWifi()
    {
        NetworkInfo info = getNetworkInfo();
        return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isConnectedMobile()
    {
        NetworkInfo info = getNetworkInfo();
        return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    public static boolean isConnectedFast()
    {
        NetworkInfo info = getNetworkInfo();
        // The && short-circuits, so the rating is checked only for a connected network. For
        // example, connected mobile with LTE gives true, and with EDGE gives false.
        return (info != null && info.isConnected() && nvkConnectivity.isConnectionFast(info.getType(),info.getSubtype()));
    }
    
    /**
     * Check if there is fast connectivity
     */
    public static boolean isConnectionFast(int type, int subType){
        // Wi-Fi counts as fast whatever the subType is.
        if(type==ConnectivityManager.TYPE_WIFI){
            return true;
        }else if(type==ConnectivityManager.TYPE_MOBILE){
            // Any subtype not listed below, including NETWORK_TYPE_UNKNOWN, falls to default and
            // counts as slow.
            switch(subType){
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return false; // ~ 50-100 kbps
            case TelephonyManager.NETWORK_TYPE_CDMA:
                    return false; // ~ 14-64 kbps
            case TelephonyManager.NETWORK_TYPE_EDGE:
                    return false; // ~ 50-100 kbps
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return true; // ~ 400-1000 kbps
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return true; // ~ 600-1400 kbps
            case TelephonyManager.NETWORK_TYPE_GPRS:
                    return false; // ~ 100 kbps
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return true; // ~ 2-14 Mbps
            case TelephonyManager.NETWORK_TYPE_HSPA:
                    return true; // ~ 700-1700 kbps
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return true; // ~ 1-23 Mbps
            case TelephonyManager.NETWORK_TYPE_UMTS:
                    return true;
            case 11: // iDEN
                    return false; // ~ 25 kbps 
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return true; // ~ 5 Mbps
            case TelephonyManager.NETWORK_TYPE_LTE:
                    return true; // ~ 10+ Mbps
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            	return true; // ~ 1-2 Mbps
            case 15: // HSPA+
            	return true; // ~ 10-20 Mbps
            default:
                    return false;
            }
        }else{
            // Other transport types, such as TYPE_ETHERNET, never count as fast.
            return false;
        }
    }
    
    public static String getActiveNetworkTypeName()
	{
		// With no active network the result stays an empty string, not null, so callers can use it
		// directly.
		String t = "";
		ConnectivityManager cm = (ConnectivityManager)nvkGeneral.ApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null)
		{
		    t = networkInfo.getTypeName();
		}		
    	return t;
	}
    
    public static String getMobileNetworkType()
	{
		// Get the tele manager
		TelephonyManager teleMan = (TelephonyManager)nvkGeneral.ApplicationContext.getSystemService(Context.TELEPHONY_SERVICE);
		// The radio type is read from the telephony service without checking the active network,
		// so a label is returned even while Wi-Fi is in use.
		int networkType = teleMan.getNetworkType();
		String str = "";
		
		// Switch on the network type's ID
		switch (networkType)
		{
        // Unknown
        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            str = "Unknown";
            break;
        // Cellular network classes
        case TelephonyManager.NETWORK_TYPE_1xRTT:
            str = "1xRTT";
            break;
        case TelephonyManager.NETWORK_TYPE_CDMA:
            str = "CDMA";
            break;
        case TelephonyManager.NETWORK_TYPE_EDGE:
            str = "EDGE";
            break;
        case TelephonyManager.NETWORK_TYPE_EVDO_0:
            str = "EVDO rev. 0";
            break;
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
            str = "EVDO rev. A";
            break;
        case TelephonyManager.NETWORK_TYPE_GPRS:
            str = "GPRS";
            break;
        case TelephonyManager.NETWORK_TYPE_HSDPA:
            str = "HSDPA";
            break;
        case TelephonyManager.NETWORK_TYPE_HSPA:
            str = "HSPA";
            break;
        case TelephonyManager.NETWORK_TYPE_HSUPA:
            str = "HSUPA";
            break;
        case 11: // iDEN
            str = "iDen";
        	break;
        case TelephonyManager.NETWORK_TYPE_UMTS:
            str = "UMTS";
            break;	
        case 12: // EVDO_B
            str = "EVDO rev. B";
            break;
        case 14: // EHRPD
            str = "eHRPD";
            break;
        case 13: // LTE
            str = "LTE";
            break;
        case 15: // HSPAP
        	str = "HSPA+";
        	break;
        // Unknown
        default:
            // Codes not matched above get this label, while "Unknown" comes only from
            // NETWORK_TYPE_UNKNOWN.
            str = "New type of network";
            
        }
		return str;
	}
}
