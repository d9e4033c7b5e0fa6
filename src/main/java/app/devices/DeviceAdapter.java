/*
 * Backs a list of device rows. getView binds each DeviceItem's home, room, name, status and on/off
 * state into a recycled item_device layout, and tags the home TextView with the row position. One
 * shared click listener reads that tag back and looks up the device. It then stores the device's
 * id, home and room in the default SharedPreferences, raises MainActivity.clickPending and clicks
 * MainActivity.firstTab. selectedDevice is shared state that every bind and every click
 * overwrites.
 */
package app.devices;

import app.ralberen.SmartPlugFragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Objects;

import mag.com.smart.plug.MainActivity;
import mag.com.smart.plug.R;

public class DeviceAdapter extends BaseAdapter{
    public static SmartPlugFragment fragment;
    Context context;
    LinearLayout deviceRow;
    ArrayList devices;
    LayoutInflater inflater;
    private final View.OnClickListener itemClickListener;
    private DeviceItem selectedDevice;
    {
        // Created once per adapter in the instance initializer and attached to every row, so it
        // finds the device through the view tag rather than a captured position.
        itemClickListener = new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // Clicks from any view other than the row root are ignored.
                if(view.getId() == R.id.deviceRow)
                    try{
                        // the title view's tag holds the row position
                        int position = parseIntOrDefault(view.findViewById(R.id.rowHome).getTag().toString(), 0);
                        // A tag that is not a number maps to row 0; a missing tag makes toString
                        // throw, and the catch below only prints the stack trace.
                        DeviceItem device = DeviceAdapter.this.getDeviceAt(position);
                        selectedDevice = device;
                        String deviceId = selectedDevice.id;
                        // Preferences and clickPending are written before the tab lookup, so they
                        // persist even when firstTab is null and requireNonNull throws.
                        saveDeviceSettings(context, deviceId, selectedDevice.homeName, selectedDevice.roomName);
                        MainActivity.clickPending = true;
                        
                        View firstTab = MainActivity.firstTab;
                        Objects.requireNonNull(firstTab);
                        firstTab.callOnClick();
                        return;
                    }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
        };
    }
    
    /**
     * Any exception while resolving the LayoutInflater is swallowed, which leaves inflater null.
     */
    public DeviceAdapter(Context context, ArrayList devices){
        try{
            this.context = context;
            this.devices = devices;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        catch(Exception e){
            
        }
    }
    
    private DeviceItem getDeviceAt(int position){
        return (DeviceItem)getItem(position);
    }
    
    
    /**
     * Example: "3" gives 3, while "x" or null gives fallback, because Integer.parseInt throws
     * NumberFormatException for both.
     */
    public static int parseIntOrDefault(String value, int fallback) {
            try{
                return Integer.parseInt(value);
            }
            
            catch(NumberFormatException nfe){
                
            }
            
            
        return fallback;
    }
    
    protected void saveDeviceSettings(Context context, String deviceId, String home, String room){
        // apply() updates the in-memory preferences at once and writes to disk in the background;
        // the three keys are always written together.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("device_id", deviceId);
        editor.putString("device_home", home);
        editor.putString("device_room", room);
        editor.apply();
    }

    @Override
    public int getCount(){
        return devices.size();
    }
    
    @Override
    public Object getItem(int position){
        return devices.get(position);
    }
    
    @Override
    public long getItemId(int position){
        // The id is the position itself.
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        String status = "";
        // Rows are recycled, so only a fresh row is inflated, and every field below is rebound for
        // the new position.
        if(convertView == null){
            convertView = inflater.inflate(R.layout.item_device, parent, false);
        }
            
        deviceRow = convertView.findViewById(R.id.deviceRow);
        // Re-attached on every bind; the same listener instance serves all rows.
        deviceRow.setOnClickListener(itemClickListener);
        DeviceItem device = getDeviceAt(position);
        selectedDevice = device;
        String home = "";
        String name = "";
        String room = "";
        
        // If reading a field throws, the fields after it keep their empty-string defaults.
        try{
            home = device.homeName;
            name = device.name;
            room = device.roomName;
            status = device.status;
        }
        catch(Exception e){
            
        }
        
        boolean isOn = selectedDevice.on;
        if(position >= 0 & home != null){
            TextView titleView = convertView.findViewById(R.id.rowHome);
            titleView.setText(home);
            // The click listener parses this tag back into a row index; it is written only when
            // home is non-null.
            titleView.setTag(String.valueOf(position));
        }
        
        if(room != null){
            ((TextView)convertView.findViewById(R.id.rowRoom)).setText(room);
        }
        
        if(name != null){
            ((TextView)convertView.findViewById(R.id.rowName)).setText(name);
        }
        
        ((TextView)convertView.findViewById(R.id.rowStatus)).setText(status);
        
        // A null type or a missing view throws here, and the empty catch skips the rest of the
        // state and icon binding.
        try{
            TextView stateView = convertView.findViewById(R.id.rowState);
            if(isOn){
                stateView.setText(context.getString(R.string.smart_plug_on));
            }
            else{
                stateView.setText(context.getString(R.string.smart_plug_off));
            }
            
            ImageView icon = convertView.findViewById(R.id.rowIcon);
            // For socket and switch types, offline and off both show the plain icon, and only an
            // on device that is not offline gets the _r variant; other types leave whatever icon
            // the row already had.
            if(selectedDevice.type.equals("devices.types.socket")){
                if(status.equals("offline"))
                    icon.setImageResource(R.drawable.ic_smartplug);
                else if(isOn)
                    icon.setImageResource(R.drawable.ic_smartplug_r);
                else
                    icon.setImageResource(R.drawable.ic_smartplug);
            }
            
            if(selectedDevice.type.equals("devices.types.switch")){
                if(status.equals("offline"))
                    icon.setImageResource(R.drawable.ic_switch);
                else if(isOn)
                    icon.setImageResource(R.drawable.ic_switch_r);
                else
                    icon.setImageResource(R.drawable.ic_switch);
            }
            
        }
        catch(Exception e){
            
        }
        
        return convertView;
    }
}
