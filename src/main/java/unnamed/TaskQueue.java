package unnamed;

import evdelia.ujc.ui.UJC;

import java.util.Vector;

/**
 * A single worker thread, started by the constructor, runs the head task and removes it
 * afterwards.
 */
public class TaskQueue extends Thread{
    private Vector queue = new  Vector ();

    public TaskQueue(){
        this.start();
    }

    /**
     * counted tasks jump ahead when the queue is non-empty. Removal is by identity, so a
     * displaced running task is still removed. On OutOfMemoryError a counted task is dropped,
     * and outstandingCount is lowered to match.
     */
    public void enqueue(RequestMessage task) {
        synchronized(queue){
            try
            {
                if(queue.size() > 0 && task.counted) {
                    queue.insertElementAt(task, 0);
                } else {
                    queue.addElement(task);
                }
            } catch(OutOfMemoryError e) {
                if(task.counted){
                    UJC.messageHandler.outstandingCount -= 1;
                }
                System.gc();
            }
            queue.notifyAll();
        }
    }
     
    public void run() {
        boolean stop = false;
        RequestMessage task = null;

        while(!stop){
            synchronized(queue){
                if(queue.isEmpty()) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {}
                }

                if(!queue.isEmpty()) {
                    task = (RequestMessage)queue.elementAt(0);
                }
            }

            if(task == null) continue;

            boolean taskFailed = false;
            try{
                // continue inside try still runs finally, so a cancelled task is removed
                // without being sent.
                if(task.cancelled) continue;
                if( task.url != null ){
                    UJC.messageHandler.dispatchPayload(task);
                } else {
                    UJC.messageHandler.onHttpResult(task, task.responseStatus, task.errorMessage);
                }
            }catch(Exception e){
                taskFailed = true;
            }catch(OutOfMemoryError e){
                System.gc();
                taskFailed = true;
            }finally{
                if(taskFailed) {
                    onTaskFailed(task);
                }
                removeTask(task);
                task = null;
            }
        }
    }

    private void removeTask(RequestMessage task) {
        synchronized(queue){
            queue.removeElement(task);
        }
    }

    /**
     * Only counted tasks without a url report the failure (code 2). All queued counted tasks
     * are then purged.
     */
    private void onTaskFailed(RequestMessage task){
        if(task.counted && task.url == null){
            UJC.messageHandler.requestWorker.completeRequest(2, null, task);
            removeCounted();
        }
    }

    /**
     * The head is flagged rather than removed, because the worker may be running it; the worker
     * then drops it.
     */
    public void skipCurrent(){

        synchronized(queue){
            if(!queue.isEmpty()) {
                RequestMessage m = (RequestMessage)queue.elementAt(0);
                m.cancelled = true;
            }
        }
        removeCounted();
    }

    private void removeCounted() {
        synchronized(queue){
            for(int i = 0; i < queue.size(); i++){
                if(((RequestMessage)queue.elementAt(i)).counted){
                    queue.removeElementAt(i);
                    // Step back so the element shifted into slot i is checked too.
                    i--;
                }
            }
        }
    }

}
