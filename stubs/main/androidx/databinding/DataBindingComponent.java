/*
 * Stand-in for androidx.databinding:databinding-runtime's DataBindingComponent (not served). The
 * generated code hands it to the bindings; the project's adapters are all static, so it has no
 * members.
 */
package androidx.databinding;

public interface DataBindingComponent {
}
