/*
 * android.support.v7.app.m: the app's name for appcompat's AppCompatActivity. Hands on to the real
 * android.support.v7.app.AppCompatActivity.
 */
package android.support.v7.app;

public class m extends AppCompatActivity {
}
