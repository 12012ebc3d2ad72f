/*
 * Turns Android key events, joystick movement and touchpad or mouse presses into per-key listener
 * calls and five named navigation actions. onKeyEvent records which keys are down in keyStates and
 * calls the press or release listeners for that key code; dispatchAxis hands a value to the axis
 * listeners of every key that is down. onMotionEvent sends joystick moves to processAxes, which
 * stores dead-zone-filtered axis values and runs hysteresis on X and Y to fire one direction
 * action per push. A touchpad or mouse press fires ENTER. The constructor registers D-pad and
 * button A press listeners, and each of them forwards to dispatchAction.
 */
package co.brivalix.input;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
    Translates gamepad, key and touch input into navigation actions
 */
public class NavigationInput
{
	
	/**
	 * Keys into actionListeners, matched by string equality. A listener added under any other
	 * string only hears explicit dispatchAction calls that pass that same string.
	 */
	public static final String LEFT_ACTION = "navigationLeft";
	public static final String RIGHT_ACTION = "navigationRight";
	public static final String UP_ACTION = "navigationUp";
	public static final String DOWN_ACTION = "navigationDown";
	public static final String ENTER_ACTION = "navigationEnter";
	
	/**
	 * Hysteresis for stick directions. A side counts as pushed once its deflection exceeds 0.6,
	 * and as let go only once it drops below 0.25. Between the two the held state is kept, so
	 * jitter around one threshold cannot fire repeated actions.
	 */
	private static final float PRESS_THRESHOLD = 0.6f;
	private static final float RELEASE_THRESHOLD = 0.25f;
	
	/**
	 * Each flag is set when its action fires and cleared on release, so each push past
	 * PRESS_THRESHOLD dispatches once.
	 */
	private boolean leftHeld = false;
	private boolean rightHeld = false;
	private boolean upHeld = false;
	private boolean downHeld = false;
	
	/**
	 * Lists are created on the first add for a code. Adding the same listener twice makes it run
	 * twice.
	 */
	private Map<Integer,List<KeyListener>> keyPressListeners = new HashMap<Integer, List<KeyListener>>();
	private Map<Integer,List<KeyListener>> keyReleaseListeners = new HashMap<Integer, List<KeyListener>>();
	
	/**
	 * Keyed by key code, not axis id, because dispatchAxis looks lists up by keyStates index.
	 */
	private Map<Integer,List<AxisListener>> axisListeners = new HashMap<Integer, List<AxisListener>>();
	private Map<String,List<KeyListener>> actionListeners = new HashMap<String, List<KeyListener>>();

	/**
	 * Indexed directly by Android key code, up to and including the highest one.
	 */
	private boolean keyStates[] = new boolean[KeyEvent.getMaxKeyCode() + 1];

	// axes monitored when using an external gamepad
	private final int[] watchedAxes = {
		MotionEvent.AXIS_X,
		MotionEvent.AXIS_Y,
		MotionEvent.AXIS_Z,
		MotionEvent.AXIS_RZ
	};
	/**
	 * Holds the latest filtered value of each watched axis, written by processAxes. The
	 * constructor stores 0 for each watched axis, so X and Y are present before the first joystick
	 * event.
	 */
	private Map<Integer,Float> axisValues = new HashMap<Integer, Float>();

	/**
	 * Returns 0 for an axis with no stored value, such as one outside watchedAxes.
	 */
	public float getAxisValue(int axis)
	{
		Float val = axisValues.get(axis);
		return val==null?0f:val.floatValue();
	}

	public NavigationInput()
	{
		for(int a : watchedAxes)
		{
			axisValues.put(a, 0f);
		}
		registerDefaultKeys();
	}



	/**
	 * Every key code that is down gets its axis listeners called with the same value, so with two
	 * mapped keys held, both lists run. The whole keyStates array is scanned on each call.
	 */
	public void dispatchAxis(float value)
	{
		for(int i=0;i<keyStates.length;i++)
		{
			if(keyStates[i])
			{
				List<AxisListener> listeners = axisListeners.get(i);
				if(listeners!=null)
				{
					for(AxisListener listener : listeners)
					{
						listener.onAxis(value);
					}
				}
			}
		}
	}

	// event dispatchers
	public void onKeyEvent(KeyEvent event)
	{
		// respond to key presses in range
		List<KeyListener> listeners = null;
		// The code indexes keyStates directly, so it must lie in 0..KeyEvent.getMaxKeyCode().
		int key = event.getKeyCode();
		// Auto-repeat events (repeat count above 0) are dropped, so holding a D-pad key fires its
		// press listeners once rather than once per repeat.
		if(event.getRepeatCount()<=0)
		{
			if( event.getAction() == KeyEvent.ACTION_DOWN )
			{
				keyStates[key]=true;
				listeners = keyPressListeners.get(key);
			}
			else if(event.getAction() == KeyEvent.ACTION_UP)
			{
				keyStates[key]=false;
				listeners = keyReleaseListeners.get(key);
			}
			else
			{
				// no listeners to dispatch
				return;
			}
		}
		else
		{
			// no listeners to dispatch, not pressed or released, no interest here, 
			return;
		}
		// A key with no listeners has still had its keyStates entry updated above.
		if(listeners != null)
		{
			for(KeyListener listener : listeners)
			{
				listener.onKey(key);
			}
		}
	}

	public void onMotionEvent(MotionEvent event)
	{
		// Each test requires all bits of that source class. The joystick test runs first, so a
		// source that also has touchpad bits is handled only as a gamepad.
		boolean isGamepad = (event.getSource() & InputDevice.SOURCE_JOYSTICK )==InputDevice.SOURCE_JOYSTICK;
		boolean isTouch = 
				((event.getSource() & InputDevice.SOURCE_TOUCHPAD )==InputDevice.SOURCE_TOUCHPAD)
				||((event.getSource() & InputDevice.SOURCE_MOUSE )==InputDevice.SOURCE_MOUSE);
		
		if(isGamepad)
		{
			if( event.getAction() == MotionEvent.ACTION_MOVE )
			{
				processAxes(event);
			}
		}
		else if(isTouch)
		{
			handleTouch(event);
		}
	}
	
	/**
	 * Only a plain ACTION_DOWN fires ENTER. Moves, lifts and extra pointers do nothing.
	 */
	private void handleTouch(MotionEvent event)
	{
		switch(event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			dispatchAction(ENTER_ACTION);
			break;
		}
	}

	/**
	 * mapping is a key code. The listener runs only when dispatchAxis is called while that key is
	 * held.
	 */
	public void addAxisListener(AxisListener listener, int mapping)
	{
		List<AxisListener> list = axisListeners.get(mapping);
		if(list == null)
		{
			list = new ArrayList<AxisListener>();
			axisListeners.put(mapping,list);
		}
		list.add(listener);
	}

	public void addKeyPressListener(KeyListener listener, int code)
	{
		List<KeyListener> list = keyPressListeners.get(code);
		if(list == null)
		{
			list = new ArrayList<KeyListener>();
			keyPressListeners.put(code,list);
		}
		list.add(listener);
	}

	public void addActionListener(KeyListener listener, String action)
	{
		List<KeyListener> list = actionListeners.get(action);
		if(list == null)
		{
			list = new ArrayList<KeyListener>();
			actionListeners.put(action,list);
		}
		list.add(listener);
	}

	/**
	 * Action listeners always receive 0 as keyCode, whatever key, axis or touch caused the action.
	 */
	public void dispatchAction(String action)
	{
		List<KeyListener> list = actionListeners.get(action);
		if(list == null)
		{
			// nobody listening
		}
		else
		{
			for(KeyListener listener : list)
			{
				listener.onKey(0);
			}
		}
	}

	public void addKeyReleaseListener(KeyListener listener, int code)
	{
		List<KeyListener> list = keyReleaseListeners.get(code);
		if(list == null)
		{
			list = new ArrayList<KeyListener>();
			keyReleaseListeners.put(code,list);
		}
		list.add(listener);
	}

	/**
	 * A D-pad left press travels onKeyEvent, keyPressListeners, leftListener and then
	 * dispatchAction(LEFT_ACTION). Releases are not mapped to actions.
	 */
	private void registerDefaultKeys()
	{
		KeyListener leftListener = new KeyListener(){
			@Override
			public void onKey(int keyCode)
			{
				dispatchAction(LEFT_ACTION);
			}
		};
		KeyListener rightListener = new KeyListener(){
			@Override
			public void onKey(int keyCode)
			{
				dispatchAction(RIGHT_ACTION);
			}
		};
		KeyListener upListener = new KeyListener(){
			@Override
			public void onKey(int keyCode)
			{
				dispatchAction(UP_ACTION);
			}
		};
		KeyListener downListener = new KeyListener(){
			@Override
			public void onKey(int keyCode)
			{
				dispatchAction(DOWN_ACTION);
			}
		};
		KeyListener enterListener = new KeyListener(){
			@Override
			public void onKey(int keyCode)
			{
				dispatchAction(ENTER_ACTION);
			}
		};
		// also register keyboard/dpad presses
		this.addKeyPressListener(leftListener, KeyEvent.KEYCODE_DPAD_LEFT);
		this.addKeyPressListener(rightListener, KeyEvent.KEYCODE_DPAD_RIGHT);
		this.addKeyPressListener(upListener, KeyEvent.KEYCODE_DPAD_UP);
		this.addKeyPressListener(downListener, KeyEvent.KEYCODE_DPAD_DOWN);
		// make enter also work for joystick fire buttons
		this.addKeyPressListener(enterListener, KeyEvent.KEYCODE_BUTTON_A);
	}
	
	public void reset()
    {
    }

	/**
	 * All four watched axes are stored, but only X and Y drive actions. Z and RZ can only be read
	 * through getAxisValue.
	 */
	private void processAxes(MotionEvent event)
	{
		int count = watchedAxes.length;
		for(int i=0;i< count;i++)
		{
			int ax = watchedAxes[i];
			float val = readAxis(event,ax);
			axisValues.put(ax,val);
        }
        updateHorizontalAxis();
        updateVerticalAxis();
	}
    
    /**
     * Values whose magnitude is at or below the device's flat value become 0. With flat 0.1, a raw
     * 0.05 reads 0 and a raw -0.3 stays -0.3. An axis that has no motion range on the device reads
     * 0.
     */
    private float readAxis(MotionEvent event, int ax)
    {
        float filtered = 0f;

        InputDevice.MotionRange axisRange = event.getDevice().getMotionRange(ax, event.getSource());
        // A joystick at rest does not always report an absolute position of
        // (0,0). Use the getFlat() method to determine the range of values
        // bounding the joystick axis center.
        if (axisRange != null) {
            final float flat = axisRange.getFlat();
            // Ignore axis values that are within the 'flat' region of the
            // joystick axis center.
            final float val = event.getAxisValue(ax);
            if (Math.abs(val) > flat) {
                filtered = val;
            }
        }
        return filtered;
	}
    
    /**
     * Returns true at the first device whose sources include all gamepad, joystick or D-pad bits
     * and whose name is not exactly "Virtual".
     */
    public static boolean hasGamepadConnected(){
        boolean hasGamepad = false;
        int[] inputDeviceIds = InputDevice.getDeviceIds();
        for (int i : inputDeviceIds) {
            InputDevice device = InputDevice.getDevice(i);
            int sources = device.getSources();
            if ( ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD 
            		&& !device.getName().equals("Virtual"))
                    || ((sources & InputDevice.SOURCE_JOYSTICK)==InputDevice.SOURCE_JOYSTICK 
                    		&& !device.getName().equals("Virtual"))
                    || ((sources & InputDevice.SOURCE_DPAD)==InputDevice.SOURCE_DPAD 
                    		&& !device.getName().equals("Virtual")))
            {
                hasGamepad = true;
                break;
            }
        }
        return hasGamepad;
    }
    
    /**
     * Splits the signed X value into a left distance from its negative part and a right distance
     * from its positive part. Example: X = -0.7 gives a left distance of 0.7, above 0.6, so
     * leftHeld is set and LEFT fires. Then -0.4 keeps it held without firing, and -0.2 drops below
     * 0.25 and releases it; the right distance stays 0 throughout.
     */
    private void updateHorizontalAxis()
    {
        float val = axisValues.get(MotionEvent.AXIS_X).floatValue();
        
        float dist = Math.abs(Math.min(val,0f));
        if(leftHeld)
        {
        	if(dist < RELEASE_THRESHOLD)
        	{
        		// released
        		leftHeld = false;
        	}
        }
        else if(dist > PRESS_THRESHOLD)
        {
        	// pressed
        	leftHeld = true;
            dispatchAction(LEFT_ACTION);
        }
        
        dist = Math.abs(Math.max(val,0f));
        if(rightHeld)
        {
        	if(dist < RELEASE_THRESHOLD)
        	{
        		// released
        		rightHeld = false;
        	}
        }
        else if(dist > PRESS_THRESHOLD)
        {
        	rightHeld = true;
            dispatchAction(RIGHT_ACTION);
        }
    }

    /**
     * Uses the same hysteresis on Y. A reading of +0.8 fires DOWN once while UP stays released.
     */
    private void updateVerticalAxis()
    {
        float val = axisValues.get(MotionEvent.AXIS_Y).floatValue();
        // AXIS_Y is negative when the stick is pushed up: the positive side drives down and the
        // negative side drives up.
        float dist = Math.abs(Math.max(val,0f));
        if(downHeld)
        {
        	if(dist < RELEASE_THRESHOLD)
        	{
        		// released
        		downHeld = false;
        	}
        }
        else if(dist > PRESS_THRESHOLD)
        {
        	// pressed
        	downHeld = true;
            dispatchAction(DOWN_ACTION);
        }
        
        dist = Math.abs(Math.min(val,0f));
        if(upHeld)
        {
        	if(dist < RELEASE_THRESHOLD)
        	{
        		// released
        		upHeld = false;
        	}
        }
        else if(dist > PRESS_THRESHOLD)
        {
        	upHeld = true;
            dispatchAction(UP_ACTION);
        }
    }

	/**
	 * Codes that are negative or above getMaxKeyCode report false instead of indexing past the
	 * array.
	 */
	public boolean isKeyPressed(int key)
	{
		if(key < 0 || key >= keyStates.length)	
			return false;
		
		return keyStates[key];
	}
}
