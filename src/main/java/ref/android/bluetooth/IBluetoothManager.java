package ref.android.bluetooth;

import android.os.IInterface;

import ref.RefClass;
import ref.RefStaticMethod;

public class IBluetoothManager {
    public static class Stub {
        static {
            RefClass.load(Stub.class, "android.bluetooth.IBluetoothManager$Stub");
        }

        public static RefStaticMethod<IInterface> asInterface;
    }
}
