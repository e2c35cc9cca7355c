/*
 * Application class that starts ACRA crash reporting when the process starts; the annotation on
 * the class sets reports to go out as JSON by HTTP PUT with basic authentication.
 */
package hk.com.braletia.bresserconnect;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

@ReportsCrashes(formKey = "",
                formUri = "https://203.0.113.1:5984/acra-myapp/_design/acra-storage/_update/report",
                reportType = HttpSender.Type.JSON,
                httpMethod = HttpSender.Method.PUT,
                formUriBasicAuthLogin = "REPORT_USER_PLACEHOLDER",
                formUriBasicAuthPassword = "REPORT_PASSWORD_PLACEHOLDER")
public class BresserConnect extends Application {

    @Override
	public void onCreate() {
		super.onCreate();		
		  ACRA.init(this);
	        

	}
	
}
