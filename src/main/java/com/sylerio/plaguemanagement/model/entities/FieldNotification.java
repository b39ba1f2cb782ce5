package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.rennera.ada.Entity;
import com.rennera.ada.annotations.TableField;

import java.util.Calendar;
import java.util.Date;

@JsonIgnoreProperties(value = {"ID", "parent", "status", "validationResult", "validationResultString", "lazyLoaded"}, ignoreUnknown = true)
public class FieldNotification extends Entity {
    
    public static final String PLAGUE_ID = "plague_id";
    public static final String FIELD_ID = "field_id";
    public static final String NOTIFICATION_DATE = "notification_date";
    public static final String BASE_DATE = "base_date";
    public static final String PLOT_ID = "plot_id";
    
    @TableField(name = PLAGUE_ID, datatype = 3)
    public Long plagueId;
    
    @TableField(name = PLOT_ID, datatype = 3)
    public Long plotId;
    
    @TableField(name = FIELD_ID, datatype = 3)
    public Long fieldId;
    
    @TableField(name = NOTIFICATION_DATE, datatype = 14)
    public Date notificationDate;
    
    @TableField(name = BASE_DATE, datatype = 14)
    public Date baseDate;
    
    public Integer weeks = null;
    
    public FieldNotification () {
        
    }
    
    // Copies the dates and ids by direct field access, which skips the setters, so the
    // cached weeks value is cleared here.
    public void copy (FieldNotification other) {
        this.weeks = null;
        this.baseDate = other.baseDate;
        this.notificationDate = other.notificationDate;
        this.plotId = other.plotId;
        this.plagueId = other.plagueId;
        this.fieldId = other.fieldId;
    }

    public Date getBaseDate() {
        return baseDate;
    }

    // Cached until either date changes. The result is the number of weeks from the base date to
    // the notification date, rounded, also across a year's end: 14 December to 4 January gives 3.
    // It is 0 when either date is missing.
    public int getWeeks() {
        if (weeks == null) {
            if (baseDate != null && notificationDate != null) {
                // Get just number of weeks
                weeks = (int) Math.round((notificationDate.getTime() - baseDate.getTime()) / (7 * 24 * 60 * 60 * 1000.0));
            } else {
                weeks = 0;
            }
        }
        return weeks;
    }

    public void setBaseDate(Date baseDate) {
        this.weeks = null;
        this.baseDate = baseDate;
    }

    public void setNotificationDate(Date notificationDate) {
        this.weeks = null;
        this.notificationDate = notificationDate;
    }

    // Sets notificationDate to the base date plus weeks*7 days; negative weeks move it earlier.
    public void setWeeks(int weeks) {
        // Default the base date to now, then shift it by the given weeks
        if (baseDate == null) setBaseDate(new Date());
        Calendar cal = Calendar.getInstance();
        cal.setTime(baseDate);
        int start = cal.get(Calendar.DAY_OF_YEAR);
        this.weeks = weeks;
        // The default Calendar is lenient, so days past the end of the year roll over: for example
        // day 360 plus 14 becomes day 9 of the next year.
        cal.set(Calendar.DAY_OF_YEAR, start + (weeks * 7));
        notificationDate = cal.getTime();
    }
    
    
    
}
