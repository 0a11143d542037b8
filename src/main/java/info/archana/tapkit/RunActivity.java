package info.archana.tapkit;

import androidx.appcompat.app.AppCompatActivity;

/** SKELETON - to be written (issue 3). */
public class RunActivity extends AppCompatActivity {
}
