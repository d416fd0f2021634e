/*
 * Receives a broadcast naming a package, class, method and optional JSON parameters, and invokes
 * that method through reflection. The intent must carry non-empty "package", "class" and "method"
 * extras, and the package must equal this app's own package name. Any failed check logs an error
 * and stops before any reflection is done. Parameters are turned into a list of strings, and the
 * count of strings picks which overload is looked up.
 */
package com.galneno.controls.objects;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Strings;
import com.eclipsesource.json.JsonArray;

import java.util.ArrayList;
import java.util.List;

/**
 Broadcast receiver that calls a method through reflection.
 <br/>
 The broadcast intent contains the necessary info:
 <br/><b>[string] package: package name (required)</b>
 <br/><b>[string] class: class full name (required)</b>
 <br/><b>[string] method: method name (required)</b>
 <br/><b>[json array string] params: method arguments in json array format (optional)</b>
 **/

@SuppressWarnings("unused")
public class Scheduler extends BroadcastReceiver
{
    public static final String TAG = "COMMON_SCHEDULER";
    /**
     * Appended to every validation error so the log shows the expected extras.
     */
    public static final String USAGE = "\nIntent must contains:\n\t[string] package: package name (required)\n\t[string] class: class full name (required) { like com.example.MainActivity }\n\t[string] method: method name (required)\n\t[json array string] params: method arguments in json array format (optional)";
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent == null) { Log.e(TAG, "No intent" + USAGE); return; }
        
        if (intent.getExtras() == null) { Log.e(TAG, "No intent extras" + USAGE); return; }
        
        if (!intent.getExtras().containsKey("package")) { Log.e(TAG, "No package in intent extras" + USAGE); return; }
        if (Strings.isEmptyOrNull(intent.getExtras().getString("package"))) { Log.e(TAG, "Empty package in intent extras" + USAGE); return; }
        
        if (!intent.getExtras().containsKey("class")) { Log.e(TAG, "No class in intent extras" + USAGE); return; }
        if (Strings.isEmptyOrNull(intent.getExtras().getString("class"))) { Log.e(TAG, "Empty class in intent extras" + USAGE); return; }
        
        if (!intent.getExtras().containsKey("method")) { Log.e(TAG, "No method in intent extras" + USAGE); return; }
        if (Strings.isEmptyOrNull(intent.getExtras().getString("method"))) { Log.e(TAG, "Empty method in intent extras" + USAGE); return; }
        
        
        String package_name = intent.getExtras().getString("package");
        String class_name = intent.getExtras().getString("class");
        String method_name = intent.getExtras().getString("method");
        
        List<String> args = new ArrayList<>();
        String json_array = null;
        // Params are optional, so a missing key leaves json_array null and the method is called
        // with no arguments.
        if (intent.getExtras().containsKey("params")) json_array = intent.getExtras().getString("params");
        
        
        // Do not process commands from other apps
        if (!Strings.NullToEmpty(package_name).equals(context.getPackageName())) { Log.e(TAG, "Broadcast is not for me"); return; }
        
        
        // Parse arguments into string list
        if (!Strings.isEmptyOrNull(json_array))
        {
            try
            {
                JsonArray array = JsonArray.readFrom(json_array);
                // String elements are used as-is and other values as their JSON text, so params
                // ["a", 5, true] give the arguments "a", "5" and "true".
                for (int i = 0; i < array.size(); i++) { args.add(array.get(i).isString() ? array.get(i).asString() : array.get(i).toString()); }
            }
            catch (Exception err)
            {
                Log.e(TAG, "Json parse error\n" + ErrorHandler.PrintError(err));
                // A malformed params string aborts the whole call instead of invoking the method
                // with no arguments.
                return;
            }
        }
        
        
        // Call method with reflection
        try
        {
        	// Only public methods whose parameters are all String are found. Zero to three
        	// arguments select a method with that many String parameters. Four or more select the
        	// four-parameter method, so with six params only the first four are passed. The Class
        	// object is given as the invoke target, so the call works without an instance only for
        	// static methods.
        	if (args.size() <= 0) Class.forName(class_name).getMethod(method_name).invoke(Class.forName(class_name));
        	
            else if (args.size() == 1) Class.forName(class_name).getMethod(method_name, String.class).invoke(Class.forName(class_name), args.get(0));
    
    		else if (args.size() == 2) Class.forName(class_name).getMethod(method_name, String.class, String.class).invoke(Class.forName(class_name), args.get(0), args.get(1));
    
    		else if (args.size() == 3) Class.forName(class_name).getMethod(method_name, String.class, String.class, String.class).invoke(Class.forName(class_name), args.get(0), args.get(1), args.get(2));
    
    		else if (args.size() >= 4) Class.forName(class_name).getMethod(method_name, String.class, String.class, String.class, String.class).invoke(Class.forName(class_name), args.get(0), args.get(1), args.get(2), args.get(3));
        }
        catch (Exception err)
        {
            // A missing class or method, or an exception thrown by the invoked method, is only
            // logged here and the broadcast completes normally.
            Log.e(TAG, "Reflection error\n" + ErrorHandler.PrintError(err));
        }
    }
}
