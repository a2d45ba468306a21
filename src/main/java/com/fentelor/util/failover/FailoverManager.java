package com.fentelor.util.failover;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Observable;
import java.util.TreeMap;
import java.util.Vector;

/**
 * The FailoverManger class maintains a list of FailoverCapable Objects.
 * The perform() method passes the call on to the next available
 * FailoverCapable.  Objects that fail are taken out of rotation and, once
 * the retryInterval passes, are notified using the notifyFailure() method
 * and returned to the list of operational FailoverCapables.
 * 
 * In the event that there are no FailoverCapables available in the list
 * while some are still active, getNext() blocks until one is released.
 *
 * @See FailoverCapable
 * @See FailoverException
 * 
  */
public class FailoverManager extends Observable {
		
	private Vector failoverlist      = null;
	private long   retry             = 0;
	private TreeMap  outofrotation   = null;
	/**
	 * Time in milliseconds when the earliest out-of-rotation entry may return; 0 means nothing is
	 * scheduled.
	 */
	private long   nextcheck         = 0;
	/**
	 * Count of objects held in failoverlist and nonReentrant together. When it is 0, getNext gives
	 * up rather than waiting.
	 */
	private long   active            = 0;
	/**
	 * Non-reentrant objects that are currently handed out; they stay here until perform succeeds
	 * with them or they fail.
	 */
	private Vector nonReentrant		 = null;

    private String title; // to identify the Manager in error messages
    /**
	 * Constructor, initializes the FailoverManager with the retryInterval
	 * 
	 * @Param  Title to identify this manager when a error message is generated
	 * @Param  Long value for the retry re-insertion of a 'dead' failover
	 *         instance.
	 */
	public FailoverManager(String title, long retryInterval) {
		// The failoverlist represents the basic list.....
		failoverlist = new Vector();

		// The outofrotation represents a SortedMap into which
		// failed FailoverCapable objects are placed, keyed by
		// the time at which they may be put back into rotation.
		outofrotation = new TreeMap();
		retry = retryInterval;
		nextcheck = 0;
		nonReentrant = new Vector();
        this.title = title;
	}
	 
	/**
	 * Sets the retryInterval for any added FailoverCapables
	 * 
	 * @Param  Long value for the retry re-insertion of a 'dead' failover
	 *         instance.
	 */
	public void setRetryInterval(long retry) {
		this.retry = retry;
	}
	
	/**
	 * Gets the current retryInterval
	 * 
	 * @Return long value for the retryInterval currently set.
	 */
	public long getRetryInterval() {
		return retry;
	}

    /**
     * Gets the title set for the Failover Manager
     *
     * @Return String 
     */
    public String getTitle() {
        return this.title;
    }

        /**
	 * Adds the FailoverCapable instance to the handled list of Failovers.  
	 * This instance will be returned in-line with any other FailoverCapable
	 * instances contained herein
	 * 
	 * @Param  FailoverCapable instance to manage.
	 * @Return boolean value of true when successfully added, false
	 *         if not.
	 */
	public boolean add(FailoverCapable fc) {
		boolean rval = false;
		
		synchronized (this) {
			// An object already in any of the three collections is rejected, so each one is
			// managed at most once.
			if (!failoverlist.contains(fc) && 
				!outofrotation.containsValue(fc)  &&
				!nonReentrant.contains(fc)) {
				failoverlist.add(fc);
				active++;
				rval = true;
			}
		}
		
		if (rval) {
			// Called outside the lock, so the callback may call back into this manager without
			// holding its monitor.
			fc.notifyFailure(this, FailoverCapable.FC_ADDED);
		}
		
		return rval;
	}

	/**
	 * Removes the FailoverCapable instance to the handled list of Failovers.  
	 * This instance will removed from future selection and execution
	 * 
	 * @Param  FailoverCapable instance to manage.
	 * @Return boolean value of true when successfully removed, false
	 *         if not.
	 */
	public boolean remove(FailoverCapable fc) {
		boolean rval = false;
		
		synchronized (this) {
			if (!failoverlist.contains(fc)) {
				Iterator i = outofrotation.keySet().iterator();
				while (i.hasNext()) {
					Long key = (Long) i.next();
					if (outofrotation.get(key) == fc) {
						i.remove();
						// nextcheck moves on to the earliest return time left, or 0 when none is.
						nextcheck = outofrotation.isEmpty() ? 0 : ((Long) outofrotation.firstKey()).longValue();
						// Taking an object out of rotation reports false and sends no FC_REMOVED;
						// active was already decremented when the object failed.
						rval = false;
						break;
					}
				}
				if (nonReentrant.contains(fc)) {
					nonReentrant.remove(fc);
					active--;
					rval = true;
					synchronized (failoverlist) {
						failoverlist.notifyAll();
					}
				}
			} else {
				failoverlist.remove(fc);
				active--;
				rval = true;
			}
		}
		
		if (rval) {
			fc.notifyFailure(this, FailoverCapable.FC_REMOVED);
		}
		
		return rval;
	}


	/**
	 * Notifies the process that a failure has occurred on behalf of the
	 * FailoverCapable specified.  This prevents the given FailoverCapable 
	 * from returning to the normal list of operating Failovers until the
	 * retryInterval has passed.
	 * 
	 * @Param  FailoverCapable object to notify of a failure.
	 */
	protected void failed(FailoverCapable fc) {
		// The return time is computed before the callback runs. Two failures in the same
		// millisecond would produce equal keys, so the later one is moved on to a free key.
		Long l = new Long(System.currentTimeMillis() + retry);
		fc.notifyFailure(this, FailoverCapable.FC_FAILED);
		synchronized (this) {
			// Only an object still held goes out of rotation: the second failure of a reentrant
			// object used by two calls, or the failure of one removed meanwhile, changes nothing.
			if (!(failoverlist.remove(fc) | nonReentrant.remove(fc))) return;
			while (outofrotation.containsKey(l)) l = Long.valueOf(l.longValue() + 1);
			outofrotation.put(l, fc);
			if (nextcheck==0) {
				nextcheck = l.longValue();
			}
			active--;
			synchronized (failoverlist) {
				failoverlist.notifyAll();
			}
		}
	}
	
	/**
	 * Puts the earliest out-of-rotation FailoverCapable back into the list
	 * once its retry time has passed.
	 */
	protected void checkRotation() {
		if (nextcheck!=0) {
			synchronized (this) {
				if (nextcheck!=0 && 
					System.currentTimeMillis() >= nextcheck) {
					Long lval;
					try {
						// An empty map yields a null key; the get and callback that follow assume
						// nextcheck != 0 implies at least one entry.
						lval = (Long) outofrotation.firstKey();
					} catch (NoSuchElementException nsee) {
						lval = null;
					}
					FailoverCapable fc = (FailoverCapable) outofrotation.get(lval);
					fc.notifyFailure(this, FailoverCapable.FC_RESTORED);
					failoverlist.add(fc);
					active++;
					synchronized (failoverlist) {
						failoverlist.notifyAll();
					}
                    // The next key is read only after this removal, so nextcheck moves on to the
                    // following return time, or to 0 when the map is empty.
                    outofrotation.remove(lval);
                    try {
                        lval = (Long) outofrotation.firstKey();
                    } catch (NoSuchElementException nsee) {
                        lval = null;
                     }
                    if (lval != null) {
                        nextcheck = lval.longValue();
                    } else {
                        nextcheck = 0;
                    }
				}
			}	
		}
	}
	
	
	
	/**
	 * Gets the next available FailoverCapable instance.  This method is useful
	 * in situations where you want to get the FailoverCapable instance itself,
	 * and operate on it directly.  If not the perform method should be used.
	 *  
	 * This method blocks until a FailoverCapable object becomes available, or until the
	 * thread is interrupted, which ends it with the InterruptedException.
	 * 
	 * @param List of FailoverCapable instances already tried
	 * @return FailoverCapable object from the failover lis
	 */
	protected FailoverCapable getNext(List triedList) throws Exception {
		FailoverCapable fc = null;
		
		while (true) {
			checkRotation();
			synchronized (this) {
				// If the list is empty but objects are still checked out or out of rotation, the
				// loop falls through to the wait below.
				if (failoverlist.size()==0) {
					if (active != 0) {
						// since the failover state is changing dynamically
						// we dont end it if the size is 0 and the active
						// count is greater than 0.  Only if no containable
						// objects are registered can we determine that there
						// are no failovers available.
					} else {
						throw new FailoverException("No FailoverCapable objects being managed");
					}
				} else {
					fc = (FailoverCapable) failoverlist.get(0);
					if (fc != null) {
						// Coming back to an object already tried in this call means every
						// available object has been used once, so the call ends.
						if (triedList.contains(fc)) {
							throw new FailoverException("All FailoverCapable Objects Failed");
						}
						triedList.add(fc);
						failoverlist.remove(0);
						if (!fc.isReentrant()) {
							nonReentrant.add(fc);
						} else {
							// Reentrant objects go to the back of the list, giving round-robin
							// order; non-reentrant ones are parked until they are released.
							failoverlist.add(fc);
						}
					}
				}
			}
					
			if (fc != null) {
				// got one
				return fc;
			}

			// if we get to here there are no FailoverCapables available 
			// in the list.  Wait until one is released and retry.
			
			this.setChanged();
			this.notifyObservers("Active list empty");
			
			synchronized (failoverlist) {
				try {
					// A release in perform, a failure, a removal and a restore in checkRotation notify
					// this monitor. The list and active count are checked again under it, so a change
					// made since the check above is not waited past. An interrupt ends the call.
					if (failoverlist.isEmpty() && active != 0) failoverlist.wait();
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					throw ie;
				}
			}
		}
	}


	/**
	 * Calls perform on an available FailoverCapable.  If no FailoverCapable
	 * is available, this method will either wait for one, or throw an exception.
	 * 
	 * @Param  Object to pass to the perform of the underlying FailoverCapable
	 */
	public Object perform(Object arg) throws Exception {
		Object rval = null;
		Exception ex = null; 
		List triedList = new ArrayList();
		
		while (rval == null && ex==null) {
			FailoverCapable fc = getNext(triedList);
			try {
			  // A null result or an exception both mark the object failed. A null result tries the
			  // next object; an exception ends the loop and is rethrown.
			  rval = fc.perform(arg);
			} catch (Exception e) {
			  rval = null;
			  ex = e;
			}
			
			if (rval == null) {
				failed(fc);
				continue;
			} else {
				if (!fc.isReentrant()) {
					synchronized (this) {
						// Puts a non-reentrant object back into rotation after a successful call
						// and wakes any thread waiting in getNext.
						if (nonReentrant.contains(fc)) {
							nonReentrant.remove(fc);
							failoverlist.add(fc);
							synchronized (failoverlist) {
								failoverlist.notifyAll();
							}
						}
					}
				}
			}
		}

		if (ex != null) {
			throw ex;
		}
		
		return rval;
	}


    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Failover Manager '");
        sb.append(title);
        sb.append("' [Retry ");
        // Integer division in whole seconds, so a retry of 1500 ms shows as 1.
        sb.append((retry/1000));
        sb.append(" seconds]");
        return sb.toString();
    }
}
