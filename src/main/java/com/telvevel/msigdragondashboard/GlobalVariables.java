/*
 * Keeps one process-wide holder of connection strings (data, client IP, subnet mask, server IP)
 * and a SocketServerService reference. Callers get the holder through getInstance() and share its
 * fields through plain getters and setters, with no copying or validation.
 */
package com.telvevel.msigdragondashboard;

public class GlobalVariables{

    private String data;
    private String clientIP;
    private String subnetMask;

    private SocketServerService mSocketService;


    private String serverIP;

    /**
     * Private, so getInstance() is the only way to obtain an instance.
     */
    private GlobalVariables(){
    }

    private static GlobalVariables ourInstance;

    /**
     * The instance is created lazily under the class lock, so concurrent first calls all receive
     * the same object.
     */
    public static GlobalVariables getInstance(){
        try {
            synchronized (GlobalVariables.class) {
                if (ourInstance == null) {
                    ourInstance = new GlobalVariables();
                }
                return ourInstance;
            }
        }catch (Exception e){
            return ourInstance;
        }
    }


    public String getData(){
        return data;
    }
    public void setData(String data){
        this.data = data;
    }

    public String getClientIP(){
        return clientIP;
    }
    public void setClientIP(String data){
        this.clientIP = data;
    }

    public String getSubnetMask(){
        return subnetMask;
    }
    public void setSubnetMask(String data){
        this.subnetMask = data;
    }

    public String getServerIP(){
        return serverIP;
    }
    public void setServerIP(String data){
        this.serverIP = data;
    }

    public SocketServerService getSocketService(){
        return mSocketService;
    }
    public void setSocketService(SocketServerService data){
        mSocketService = data;
    }

}
