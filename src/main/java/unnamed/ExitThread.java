/*
 * Background thread, started by its constructor, that repaints, waits three seconds, then destroys
 * the midlet.
 */
package unnamed;

import evdelia.ujc.ui.UJC;

/*  here we exit the browser*/

public class ExitThread extends Thread{

	public ExitThread(){
		 start();
	}
	public void run(){
	   UJC.controller.canvas.repaint();
	   try{
		 Thread.sleep(3000);
	    }catch(InterruptedException e){
	    }

	   UJC.controller.midlet.destroyApp(true);
	}

}
