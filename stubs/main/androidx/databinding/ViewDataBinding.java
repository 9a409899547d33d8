/*
 * Stand-in for androidx.databinding:databinding-runtime's ViewDataBinding (not served). A binding
 * holds the views of one inflated layout; setting a variable, or a change of an Observable it
 * registered, asks for a rebind, which runs executeBindings once on the main looper (or at once
 * through executePendingBindings).
 */
package androidx.databinding;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

public abstract class ViewDataBinding extends BaseObservable {

    private final View root;
    private final Observable[] registered;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean pendingRebind;

    private final Observable.OnPropertyChangedCallback rebindOnChange = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            requestRebind();
        }
    };

    private final Runnable rebind = new Runnable() {
        @Override
        public void run() {
            executePendingBindings();
        }
    };

    protected ViewDataBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        this.root = root;
        this.registered = new Observable[localFieldCount];
    }

    public View getRoot() {
        return root;
    }

    public abstract boolean setVariable(int variableId, Object value);

    /** Applies the variables to the views. */
    protected abstract void executeBindings();

    public void executePendingBindings() {
        handler.removeCallbacks(rebind);
        pendingRebind = false;
        executeBindings();
    }

    protected void requestRebind() {
        if (!pendingRebind) {
            pendingRebind = true;
            handler.post(rebind);
        }
    }

    /** Watches the observable in the given slot (dropping the one there before) for changes. */
    protected boolean updateRegistration(int localFieldId, Observable observable) {
        Observable old = registered[localFieldId];
        if (old == observable) {
            return false;
        }
        if (old != null) {
            old.removeOnPropertyChangedCallback(rebindOnChange);
        }
        registered[localFieldId] = observable;
        if (observable != null) {
            observable.addOnPropertyChangedCallback(rebindOnChange);
        }
        return true;
    }
}
