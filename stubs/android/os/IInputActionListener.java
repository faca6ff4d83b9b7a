// Stand-in for the terminal framework's PIN-pad callback binder interface (not in android-all).
package android.os;

public interface IInputActionListener extends IInterface {
    void onInputChanged(int type, int result, Bundle data) throws RemoteException;

    abstract class Stub extends Binder implements IInputActionListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
