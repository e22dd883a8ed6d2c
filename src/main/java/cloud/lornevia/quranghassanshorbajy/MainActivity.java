/*
 * Shows the section names from ContentCatalog in a plain ListView. A tap loads the class named at
 * the same index of the catalog. An Activity subclass is started directly. Any other class is
 * created with its no-argument constructor, and its runIntent(Context) is called with this
 * activity.
 */
package cloud.lornevia.quranghassanshorbajy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the app's sections and opens the one chosen, an activity or a store link.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView sections = new ListView(this);
        sections.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, ContentCatalog.getNames(this)));
        sections.setOnItemClickListener(this);
        setContentView(sections);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            Class<?> section = Class.forName(ContentCatalog.getClassName(this, position));
            if (Activity.class.isAssignableFrom(section)) {
                startActivity(new Intent(this, section));
            } else {
                // The class needs a public no-argument constructor and a public runIntent(Context)
                // method; without them this call fails with a reflection error.
                section.getMethod("runIntent", Context.class).invoke(section.newInstance(), this);
            }
        } catch (ReflectiveOperationException e) {
            // A missing class or method, or an exception thrown inside runIntent, ends here and is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
