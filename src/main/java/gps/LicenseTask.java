/*
 * A timer task that performs one of six jobs on a shared LicenseChecker owner, chosen by kind when
 * run() fires. Kind 1 requests a value and hands back the result or the error. Kind 2 runs a job,
 * reports it finished and clears the owner's task. Kind 3 sends parameters. Kinds 4 and 5 poll
 * for, or send, queued messages with the "mtm" command and route the reply. Kind 6 sleeps, then
 * reschedules the owner's endpoint task.
 */
package gps;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.TimerTask;

final class LicenseTask extends TimerTask
{	
	private final LicenseChecker owner;

	int kind; // selects which job run() performs (1 to 6)
	String value = null;
	String endpoint = null;
	/**
	 * Used only by kind 2, which passes it to runJob and jobFinished.
	 */
	long jobId;
	String label;
	/**
	 * Sent by kind 3; kinds 4 and 5 build their own local tables instead.
	 */
	private Hashtable params;

	/**
	 * The subscription argument is not stored; forCurrentUser becomes value, which, like endpoint,
	 * is read only by kind 1.
	 */
	public LicenseTask(LicenseChecker owner, int kind, String forCurrentUser, String endpoint,
					   Object subscription, long jobId, String label, Hashtable params)
	{		
		this.owner = owner;
		
		this.kind = kind;
		this.value = forCurrentUser;
		this.endpoint = endpoint;
		this.jobId = jobId;
		this.label = label;
		this.params = params;
	}
	
	public final void run()
	{		
		Object innerResponse = null;
	
		if(kind == 1)
		{	
			try
			{
				innerResponse = this.owner.requestValue(this.endpoint,this.value);
				
				// Both a result and any Throwable go to the owner, so kind 1 never lets an
				// exception escape run().
				LicenseChecker.deliverResult(this.owner,innerResponse);
				return;
			}
			catch(Throwable exc)
			{						
				LicenseChecker.deliverError(this.owner,exc);
				return;
			}
			
		} // end if(kind == 1)
		else if(kind == 2)
		{	
			try
			{
				this.owner.runJob(jobId);
				LicenseChecker.getJobHandler(this.owner).jobFinished(jobId,0);
				// Cancelling and clearing the owner's task reference together under the shared
				// lock keeps code holding that lock from seeing a cancelled task still registered.
				synchronized( LicenseChecker.getTaskLock(this.owner) )
			    {
			    	this.cancel();			    	
	    			LicenseChecker.setTask(this.owner,null);
	    		}
				
			}
			catch (Exception exc)
			{
							
			}
			return;
		} // end else if(kind == 2)
		else if(kind == 3)
		{	
			try
			{
				this.owner.sendParams(params);
			}
			catch (Exception exc)
			{
							
			}
			
			return;
		} // end else if(kind == 3)
		else if(kind == 4) // check for messages
		{
			try
			{
				// The checking flag stays set while the request runs and is cleared on the
				// null-result path and the normal path below.
				LicenseChecker.setChecking(this.owner, true);
								
				Hashtable params = new Hashtable();
				params.put("un", LicenseChecker.getUserName(this.owner));
				
				Hashtable result = this.owner.sendCommand("mtm", params, LicenseChecker.getUserName(this.owner), "", false);
				if(result == null)
				{
					LicenseChecker.setChecking(this.owner, false);
					return;
				}
				else
				{
					String err = (String) result.get("err");
					if(err != null)
					{
						// A reply carrying an err entry is turned into an exception, so it leaves
						// through the catch blocks below instead of being routed.
						throw new SyncException(err);
					}
					else
					{
						String msgid = (String) result.get("msgid");
						String msgcmd = (String) result.get("cmd");
						// A gamemsg reply goes to the user display; otherwise a reply whose msgid
						// equals the owner's message id in decimal (id 42 matches "42") becomes
						// lastResponse, and any other reply is dropped.
						if(msgcmd.equals("gamemsg"))
						{
							// this is not a response to our message - it's for the user. show it
							LicenseChecker.showGameMessage(this.owner, result);
						}
						else if(msgid != null && msgid.equals(Long.toString(LicenseChecker.getMessageId(this.owner))))
						{
							// this is the response to our own request. Use this
							this.owner.lastResponse = result;
						}
					}
				}
				
			    LicenseChecker.setChecking(this.owner, false);   
			    return;
			}
			catch(IOException exc)
			{
			    String errMsg = exc.getMessage();
			    // Only a message exactly equal to NO LISTENING ADDRESS is ignored; any other
			    // IOException goes to the owner's connection-error handling.
			    if(errMsg != null && errMsg.compareTo("NO LISTENING ADDRESS") == 0)
			    {
			    	
			    }
			    else
			    {
			    	this.owner.handleConnectionError();
			    }
			}
		    catch(Exception exc)
		    {			
		    	LicenseChecker.setSavedMessage(this.owner, null);
		    	LicenseChecker.setOutgoingMessages(this.owner, null);		    	
		    }
            return;
		} // end else if(kind == 4)
		else if(kind == 5) // send queued messages
		{
			try
			{
				 // pass on any saved message
				if(LicenseChecker.getSavedMessage(this.owner) != null)
				{
					LicenseChecker.appendSavedMessage(this.owner, LicenseChecker.getListener(this.owner));
			    	LicenseChecker.setSavedMessage(this.owner,null);
			    }
		    	
		    	if(LicenseChecker.getOutgoingMessages(this.owner) != null)
		    	{
					ByteArrayOutputStream bs = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(bs);
						
					LicenseChecker.writeMessages(dos, LicenseChecker.getOutgoingMessages(this.owner));
		    		
				    String msg = new String(bs.toByteArray());	    	
				    Hashtable params = new Hashtable();
				    // The url is attached only on the first send, and the flag is set at once, so
				    // later kind 5 runs omit it.
				    if(!LicenseChecker.isUrlSent(this.owner))
				    {
				    	params.put("url", LicenseChecker.getUrl(this.owner));
				    	LicenseChecker.setUrlSent(this.owner, true);
				    }
				    params.put("un", LicenseChecker.getUserName(this.owner));
				    // The serialized bytes, decoded with the platform default charset, are wrapped
				    // in a CDATA section.
				    params.put("msg", "<![CDATA["+msg+"]]>");
				    
					// The queue is cleared before sending, so these messages are not sent again if
					// the send fails.
					LicenseChecker.setOutgoingMessages(this.owner, null);
					
					Hashtable result = this.owner.sendCommand("mtm", params, LicenseChecker.getUserName(this.owner), "", false);
					
					String msgid = (String) result.get("msgid");    
					String msgcmd = (String) result.get("cmd");
					if(msgcmd.equals("gamemsg"))
					{
						// this is not a response to our message - it's for the user. show it
						LicenseChecker.showGameMessage(this.owner, result);
					}
					else if(msgid != null && msgid.equals(Long.toString(LicenseChecker.getMessageId(this.owner))))
					{
						// this is the response to our own request. Use this
						this.owner.lastResponse = result;
					}
		    	}

				return;
			}
			catch(IOException exc)
			{				
			    String errMsg = exc.getMessage();
			    errMsg.indexOf("NO LISTENING ADDRESS");
			}
		    catch(Exception exc)
		    {			
		    	LicenseChecker.setSavedMessage(this.owner, null);
		    	LicenseChecker.setOutgoingMessages(this.owner, null);
		    }
			return;
		} // end else if(kind == 5)
		else if(kind == 6) // wait, then reschedule the endpoint task
		{ 
			try
			{
				// The delay is in milliseconds; an interrupt just ends the wait early.
				Thread.sleep(this.owner.endpointDelay);
			}
			catch(Exception exc)
			{
				
			}
			
			if(LicenseChecker.getEndpointTask(this.owner) != null)
			{
				// The endpoint task is scheduled on the owner's timer to run 100 ms from now.
				LicenseChecker.getTimer(this.owner).schedule(LicenseChecker.getEndpointTask(this.owner), 100);
			}

			return;
		} // end else if(kind == 6)
		
		return;
	}
}
