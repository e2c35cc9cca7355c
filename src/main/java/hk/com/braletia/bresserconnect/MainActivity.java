/*
 * Launch activity that loads the microlog configuration and routes both App.Logger debug methods
 * to the microlog logger before the inherited LaunchActivity startup runs.
 */
package hk.com.braletia.bresserconnect;

import android.os.Bundle;

import com.google.code.microlog4android.LoggerFactory;
import com.google.code.microlog4android.config.PropertyConfigurator;

import hk.com.melvavex.lib.iconnectpro.App;
import hk.com.melvavex.lib.iconnectpro.LaunchActivity;

public class MainActivity extends LaunchActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// configure microlog
        PropertyConfigurator.getConfigurator(this).configure();
		
		// Set before super.onCreate so any code in that call that reads App.logger already gets
		// this adapter.
		App.logger = new App.Logger() {
			@Override
			public void debug(String message) {
					LoggerFactory.getLogger().debug(message);
			}
			
			@Override
			public void debug(Exception e) {
					LoggerFactory.getLogger().debug(e);
			}
		};
		
		super.onCreate(savedInstanceState);
	}
}
