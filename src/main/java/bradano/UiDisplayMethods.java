/*
 * Lets an install task report progress, failures and cancellation without depending on the UI;
 * without overrides, isCancelling returns false so work never stops, doSleep returns at once and
 * getContainer returns null.
 */
package bradano;

import java.awt.Container;

// Display callbacks with empty defaults; callers override what they need.
public class UiDisplayMethods
{
public void setFailure(String reason,String deviceState)
{
}
public void setCancelled(String reason,String deviceState)
{
}
public void setOverallProgress(int percent)
{
}
public void incrementOverallProgress(int percent)
{
}
public void setProgressTaskName(String s)
{
}
public void setProgress(int value)
{
}
public void setMaxProgress(int max)
{
}
public void setProgressTaskInfo(String s)
{
}
public void setDebugText(String text)
{
}
public void enableDebugText(boolean enable)
{
}
public boolean isDebugTextEnabled()
{
return false;
}
public boolean isCancelling()
{
return false;
}
public void doSleep(long milliseconds)
{
}
public Container getContainer()
{
return null;
}
}
