/*
 * Plain holder for one event row: position, times, date, flags and title.
 */
package unnamed;

import java.util.Date;

public final class RowData
{
    public int index;        
    public long startTime;  
    public long endTime;   
    public Date eventDate; 
    public boolean allDay;
    public boolean done;  
    public String title; 
}
