package app.schedule

/** Handed to a Fetcher; nothing reads it yet. */
class Scheduler
