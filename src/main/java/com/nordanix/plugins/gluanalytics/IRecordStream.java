/*
 * Where GluAnalytics puts its JSON records: saveRecord keeps one, flush sends what is kept.
 */
package com.nordanix.plugins.gluanalytics;

public interface IRecordStream {
    void saveRecord(String json);

    void flush();
}
