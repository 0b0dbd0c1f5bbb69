/*
 * Installs, at application start, a process-wide uncaught-exception handler that logs the failing
 * thread and stack trace, then hands the exception to the handler installed before it so normal
 * crash handling still follows.
 */
package net.pelvivex.browserlitesecure

import android.app.Application
import android.util.Log

class BrowserApplication : Application() {
    
    private val TAG = "BrowserApplication"
    
    override fun onCreate() {
        super.onCreate()
        try {
            // Setup global exception handler
            setupGlobalExceptionHandler()
            
            Log.d(TAG, "Application initialized successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing application", e)
        }
    }
    
    private fun setupGlobalExceptionHandler() {
        // Read before being replaced so the new handler can chain to it; when it is null,
        // exceptions are only logged.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        
        Thread.setDefaultUncaughtExceptionHandler { thread: Thread, throwable: Throwable ->
            try {
                Log.e(TAG, "Uncaught exception in thread: ${thread.name}", throwable)
                
                // Log full stack trace
                throwable.printStackTrace()
                
                // Call the default handler
                defaultHandler?.uncaughtException(thread, throwable)
            } catch (e: Exception) {
                Log.e(TAG, "Error in global exception handler", e)
            }
        }
    }
}
