/*
 * Carries the outcome of an operation and is handed to an Events.OnComplete callback. Setters
 * return this so calls can be chained, and the SetData overloads fill each omitted argument from
 * the current field value. Fields marked transient, which are the object, the bundle, the object
 * array and the callback, are left out of Java serialization. For that reason SetObject also
 * stores a string form of the object, which does survive.
 */
package com.galneno.controls.objects;

import android.os.Bundle;

import com.galneno.controls.statics.Serializer;

import java.io.Serializable;

public class Result implements Serializable {
	/**
	 * Keeps stored serialized forms readable while the field layout stays compatible; change it
	 * only when old stored forms must be rejected.
	 */
	private static final long serialVersionUID = -4976369610719787120L;
	private static final String TAG = "RESULT";

	/**
	 * A single shared instance whose callback does nothing; its fields can be changed like those
	 * of any other Result.
	 */
	public static final Result EMPTY_RESULT = new Result(result_empty -> { });
	private String id, message, error_code, object_serialized, value_string;
	private int value_int;
	private long value_long;
	private float value_float;
	private double value_double;
	private boolean success, value_boolean;
	private transient Object object;
	private transient Bundle bundle;
	/**
	 * The arrays start with five default elements (nulls, zeros or false) rather than as null, so
	 * callers can read indexes 0 to 4 without a check until a setter replaces them.
	 */
	private String[] string_array = new String[5];
	private int[] int_array = new int[5];
	private float[] float_array = new float[5];
	private boolean[] boolean_array = new boolean[5];
	private double[] double_array = new double[5];
	private transient Object[] object_array = new Object[5];
	/**
	 * Final and transient: it cannot be reassigned, and it comes back as null after Java
	 * deserialization.
	 */
	public final transient Events events;

	public interface Events {
		void OnComplete(Result result);
	}

	/**
	 * The default id comes from Object.toString, which gives the class name, '@' and the hash code
	 * in hex. It stays until SetId or SetData replaces it.
	 */
	public Result(Events events) {
		this.events = events;
		this.id = this.toString();
	}

	/**
	 * Copies only the id, message, error code and success. Values, arrays, object, bundle and
	 * callback keep this instance's own state. A null argument throws NullPointerException.
	 */
	public Result CopyFrom(Result result_to_copy_from) {
		this.id = result_to_copy_from.id;
		this.message = result_to_copy_from.message;
		this.error_code = result_to_copy_from.error_code;
		this.success = result_to_copy_from.success;

		return this;
	}

	public Result SetData(boolean success) {
		return SetSuccess(success);
	}
	public Result SetData(String id) {
		return SetData(id, this.message, this.error_code, this.object, this.success);
	}
	public Result SetData(String id, String message) {
		return SetData(id, message, this.error_code, this.object, this.success);
	}
	public Result SetData(String id, String message, String error_code) {
		return SetData(id, message, error_code, this.object, this.success);
	}
	public Result SetData(String id, String message, String error_code, Object object) {
		return SetData(id, message, error_code, object, this.success);
	}
	/**
	 * Goes through SetObject, so object_serialized is recomputed even when the object passed in is
	 * the current one.
	 */
	public Result SetData(String id, String message, String error_code, Object object, boolean success) {
		return 	SetId(id)
				.SetMessage(message)
				.SetErrorCode(error_code)
				.SetObject(object)
				.SetSuccess(success);
	}

	public String GetId() {
		return id;
	}
	public Result SetId(String id) {
		this.id = id;
		return this;
	}

	public String GetMessage() {
		return this.message;
	}
	public Result SetMessage(String message) {
		this.message = message;
		return this;
	}

	public String GetErrorCode() {
		return this.error_code;
	}
	public Result SetErrorCode(String error_code) {
		this.error_code = error_code;
		return this;
	}

	public boolean GetSuccess() {
		return this.success;
	}
	public Result SetSuccess(boolean success) {
		this.success = success;
		return this;
	}

	public Object GetObject() {
		return this.object;
	}
	/**
	 * String form that Serializer.ObjectToString produced when SetObject ran. It survives
	 * serialization, while the transient object does not.
	 */
	public String GetObjectSerialized() {
		return this.object_serialized;
	}
	public Result SetObject(Object object) {
		this.object = object;
		this.object_serialized = Serializer.ObjectToString(object);
		return this;
	}

	/**
	 * The array getters and setters hand over the array reference itself, so changes a caller
	 * makes to it show up in this Result.
	 */
	public String[] GetStringArray() {
		return this.string_array;
	}
	public Result SetStringArray(String[] string_array) {
		this.string_array = string_array;
		return this;
	}

	public int[] GetIntArray() {
		return this.int_array;
	}
	public Result SetIntArray(int[] int_array) {
		this.int_array = int_array;
		return this;
	}

	public double[] GetDoubleArray() {
		return this.double_array;
	}
	public Result SetDoubleArray(double[] double_array) {
		this.double_array = double_array;
		return this;
	}

	public float[] GetFloatArray() {
		return this.float_array;
	}
	public Result SetFloatArray(float[] float_array) {
		this.float_array = float_array;
		return this;
	}

	public boolean[] GetBooleanArray() {
		return this.boolean_array;
	}
	public Result SetBooleanArray(boolean[] boolean_array) {
		this.boolean_array = boolean_array;
		return this;
	}

	public Object[] GetObjectArray() {
		return this.object_array;
	}
	public Result SetObjectArray(Object[] object_array) {
		this.object_array = object_array;
		return this;
	}

	public String GetStringValue() {
		return this.value_string;
	}
	public Result SetStringValue(String value_string) {
		this.value_string = value_string;
		return this;
	}

	public int GetIntValue() {
		return this.value_int;
	}
	public Result SetIntValue(int value_int) {
		this.value_int = value_int;
		return this;
	}

	public long GetLongValue() {
		return this.value_long;
	}
	public Result SetLongValue(long value_long) {
		this.value_long = value_long;
		return this;
	}

	public float GetFloatValue() {
		return this.value_float;
	}
	public Result SetFloatValue(float value_float) {
		this.value_float = value_float;
		return this;
	}

	public double GetDoubleValue() {
		return this.value_double;
	}
	public Result SetDoubleValue(double value_double) {
		this.value_double = value_double;
		return this;
	}

	public boolean GetBooleanValue() {
		return this.value_boolean;
	}
	public Result SetBooleanValue(boolean value_boolean) {
		this.value_boolean = value_boolean;
		return this;
	}

	public Bundle GetBundle() {
		return this.bundle;
	}
	public Result SetBundle(Bundle bundle) {
		this.bundle = bundle;
		return this;
	}
	/**
	 * Creates the bundle on first use and picks the put method from the value's runtime type. Any
	 * other type, including Long, and a null value go to putSerializable. A value that is not
	 * Serializable makes the cast throw ClassCastException.
	 */
	public Result AddToBundle(String key, Object value) {
		if (this.bundle == null) {
			this.bundle = new Bundle();
		}

		if (value instanceof String) {
			this.bundle.putString(key, (String) value);
		}else if (value instanceof Integer) {
			this.bundle.putInt(key, (Integer) value);
		}else if (value instanceof Float) {
			this.bundle.putFloat(key, (Float) value);
		}else if (value instanceof Double) {
			this.bundle.putDouble(key, (Double) value);
		}else if (value instanceof Boolean) {
			this.bundle.putBoolean(key, (Boolean) value);
		}else {
			this.bundle.putSerializable(key, (Serializable) value);
		}

		return this;
	}
}
