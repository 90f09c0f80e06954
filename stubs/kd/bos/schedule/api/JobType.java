// Stand-in for the platform's job types: a real-time job runs at once for the user who started it.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
