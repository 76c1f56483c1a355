/*
 * Loads the nativeperfmon2 library in the constructor and wraps its native counter calls. Each
 * high* method selects an event and runs its own sequence of start, readctr and stop calls.
 * highReadRead and highReadStop return the difference of two reads. highStartRead returns the
 * first read, and highStartStop returns a read taken after stop.
 */
package usi.hpc;

public class PMOverhead {
     
    // native methods of the nativeperfmon2 library
    public native void initalize();
    public native void setevent(long event);
    public native void start();
    public native long readctr();
    public native void stop();
    public native long readread(long event);
    public native long readstop(long event);
    public native long startread(long event);
    public native long startstop(long event);
    
    public PMOverhead(){
         
        System.loadLibrary("nativeperfmon2");
    }
    
    /**
     * Runs one start, read, stop cycle after initalize and drops the value that was read.
     */
    public void initalizeCounters() {
        
        initalize();
        start();
        readctr();
        stop();
    }
    
    public long highStartRead(long event) {
    	setevent(event);
    	start();
    	long l = readctr();
    	stop();
    	return l;
    }
    
    public long highReadRead(long event) {
        
    	setevent(event);
    	start();
    	long l1 = readctr();
    	long l2 = readctr();
    	stop();
    	return l2-l1;
    }

    public long highReadStop(long event) {
        
    	setevent(event);
    	start();
    	long l1 = readctr();
    	stop();
    	// This read follows stop, so l2-l1 includes the stop call.
    	long l2 = readctr();
    	return l2-l1;
    }

    public long highStartStop(long event) {
        
    	setevent(event);
        start();
        stop();
        return readctr();
    }
}
