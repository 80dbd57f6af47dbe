/*
 * Holds an ObjInputMapElement and an Integer for each of eleven vehicle states of one object, plus
 * a DeviceInput enum that numbers the inputs. It converts itself to and from bytes with Java
 * serialization. fromBytes and toBytes catch every exception, print the stack trace and return
 * null instead of throwing.
 */
package pl.cysavo.pda.android.shared.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjInputMapData implements Serializable {

    /**
     * The values run consecutively: EB_0 to EB_9 are 0 to 9, CB_0 to CB_15 are 10 to 25, and the
     * two constants are 26 and 27, so CB_3 gives 13.
     */
    public enum DeviceInput {

        EB_0(0), EB_1(1), EB_2(2), EB_3(3), EB_4(4), EB_5(5),
        EB_6(6), EB_7(7), EB_8(8), EB_9(9),
        CB_0(10), CB_1(11), CB_2(12), CB_3(13), CB_4(14),
        CB_5(15), CB_6(16), CB_7(17), CB_8(18), CB_9(19),
        CB_10(20), CB_11(21), CB_12(22), CB_13(23), CB_14(24),
        CB_15(25), CONST_TRUE(26), CONST_FALSE(27);

        private final int value;

        DeviceInput(int number) {
            this.value = number;
        }

        public int getValue() {
            return value;
        }
    }

    public int ObjId;

    public ObjInputMapElement AutoGearBoxStatePElement;
    /**
     * Each state's value is a boxed Integer and may be null, unlike an int.
     */
    public Integer AutoGearBoxStateP;
    public ObjInputMapElement EngineOffElement;
    public Integer EngineOff;
    public ObjInputMapElement EngineHoodOpenElement;
    public Integer EngineHoodOpen;
    public ObjInputMapElement IgnitionOffElement;
    public Integer IgnitionOff;
    public ObjInputMapElement DoorsOpenElement;
    public Integer DoorsOpen;
    public ObjInputMapElement LocksOpenElement;
    public Integer LocksOpen;
    public ObjInputMapElement WindowsOpenElement;
    public Integer WindowsOpen;
    public ObjInputMapElement HazardLightsElement;
    public Integer HazardLights;
    public ObjInputMapElement DippedBeamElement;
    public Integer DippedBeam;
    public ObjInputMapElement ParkingBrakeElement;
    public Integer ParkingBrake;
    public ObjInputMapElement StarterLockElement;
    public Integer StarterLock;

    /**
     * A null array throws before the try block is reached. A stream or cast failure prints the
     * stack trace and returns null.
     */
    public static ObjInputMapData fromBytes(byte[] byteArray) {
        ObjInputMapData objData = null;

        ByteArrayInputStream bis = new ByteArrayInputStream(byteArray);
        ObjectInput oi = null;
        try {
            oi = new ObjectInputStream(bis);
            // If the bytes hold another class, the cast throws ClassCastException, which the catch
            // turns into a null result.
            objData = (ObjInputMapData) oi.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (oi != null) {
                    oi.close();
                }
            } catch (Exception ignored) {
                ignored.printStackTrace();
                // a failed close discards the result
                objData = null;
            }
        }
        return objData;
    }

    /**
     * Every non-null field must itself be serializable; otherwise writeObject throws and the
     * method returns null.
     */
    public byte[] toBytes() {
        byte[] objData = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            ObjectOutput out = new ObjectOutputStream(bos);
            out.writeObject(this);
            // Flushing pushes the object stream's buffered data into bos before toByteArray;
            // without it, the array could be incomplete.
            out.flush();
            objData = bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                bos.close();
            } catch (Exception ignored) {
                ignored.printStackTrace();
                // a failed close discards the result
                objData = null;
            }
        }
        return objData;
    }
}
