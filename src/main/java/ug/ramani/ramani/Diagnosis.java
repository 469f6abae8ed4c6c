package ug.ramani.ramani;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Set;

/**
 * Converts raw OBD-II response bytes into readable values and lists paired Bluetooth devices.
 */
public class Diagnosis {

//	A represent first byte
//	B represent Second byte
//	x represent results Of fizical quantity
	
	BluetoothAdapter ba ;
	private Set<BluetoothDevice> pairedDevices;
	
	public Diagnosis(BluetoothAdapter b) {
		this.ba = b;
	}

	// List devices paired with your phone and it returns it as ArrayList
	public ArrayList<BluetoothDevice>  list() {
		
		pairedDevices = ba.getBondedDevices();
		ArrayList<BluetoothDevice> list = new ArrayList<BluetoothDevice>();
		 for(BluetoothDevice bt : pairedDevices) list.add(bt);
		return list;
		
	}
	
	// check if device of name is  bonded 
	public String[] isBonded(String name){
		// Both entries stay null when no paired device has the given name; the first match wins.
		String[] r = new String[2];

		ArrayList<BluetoothDevice> ls = list();

			for (BluetoothDevice dev : ls){
				if(TextUtils.equals(name, dev.getName())){
					r[0] = dev.getName();
					r[1] = dev.getAddress();
					
					break;
				}
			}
		
		return r;
	}
	
	
	//Real Functions with Reads Information from OBDII
	public float computeRPM(int A,int B) {		
		// In quarters: A=26, B=161 gives 6817/4 = 1704.25.
		int x = (A*256+B);
		return  x/4f;
		
	}
	public float computeSpeed(float v ){
		return v;
		
	}
	public float computeThrotle(int A ) {
		// A=128 gives 12800/255 = 50.2.
		return (A * 100)/255f;
		
	}
	
	public float computeTemperatue(int A ) {
		return A-40;
		
	}
	
	public float computeMassFlow(int A , int B ){
		// A=1, B=250 gives 506/100 = 5.06.
		return (A*256 + B)/100f;
		
	}
	
}
