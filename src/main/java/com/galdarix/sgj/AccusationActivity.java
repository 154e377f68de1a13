/*
 * Lets the user report another user. The target's id arrives as the "userId" intent extra. The
 * target's head image and name are fetched, and so is the list of report types; each type becomes
 * a check box, three to a table row. submit gathers the checked types and the typed text, stops
 * with a message if either is empty, stores both in fields and opens a confirmation dialog with
 * request code 3. onActivityResult then sends the report from those stored fields, so submit must
 * run first; on success it clears the form and closes.
 */
package com.galdarix.sgj;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.galdarix.sgj.bean.AccusationType;
import com.galdarix.sgj.bean.User;
import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.util.ImageLoader;
import com.galdarix.sgj.view.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 举报页面
 */
public class AccusationActivity extends Activity {

    private String userId; // 要举报的用户id

    private final List<CheckBox> radioButtons = new ArrayList<>(); // 选择项控件集合

    private Map<String, Integer> accusationTypeMap = new HashMap<String, Integer>(); // 举报类型map集合

    private ViewGroup.LayoutParams accusationTypeRadioLayoutParams; // 每个RadioButton的默认布局参数

    private ViewGroup.LayoutParams accusationTypeTabrowLayoutParams; // 每行TableRow的默认布局参数

    private int radioButtonColor; // RadioButton字体颜色

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accusation);
        // The placeholder check box in the layout supplies the layout params and text colour that
        // every check box built at runtime reuses. Its row supplies the params for every generated
        // TableRow.
        CheckBox tempCheckBox = (CheckBox) findViewById(R.id.accusationTypeRadio0);
        accusationTypeRadioLayoutParams = tempCheckBox.getLayoutParams();
        radioButtonColor = tempCheckBox.getCurrentTextColor();
        accusationTypeTabrowLayoutParams = ((TableRow) findViewById(R.id.accusationTypeTabRow)).getLayoutParams();
        userId = getIntent().getStringExtra("userId");
        init();
    }

    private void init() {
        final CircleImageView headImage = (CircleImageView) findViewById(R.id.accusationUserHeadImage);
        // A missing or non-numeric "userId" extra makes Integer.valueOf throw before any request
        // is sent.
        RequestingServer.getUserInfo(Integer.valueOf(userId), this, new RequestingServer.AsyncHttpGetDataListener() {
            @Override
            public void onSuccess(Object data) {
                User user = (User)data;
                // The image task is queued only for a non-empty path; otherwise the head view
                // keeps its layout default.
                if ((null != user.headImagePath) && (0 < user.headImagePath.length())){
                    ImageLoader mImageLoader = new ImageLoader(AccusationActivity.this);
                    mImageLoader.addTask(user.headImagePath,headImage);
                }
                ((TextView) findViewById(R.id.accusationUserName)).setText(user.name);
            }

            @Override
            public void onFailure(String content) {
                System.out.println(content);
            }
        });

        TableLayout tableLayout = (TableLayout)findViewById(R.id.accusationTypeTab);
        // Clears the template rows, including the placeholder read in onCreate. Its params and
        // colour were already copied, so nothing needed later is lost.
        tableLayout.removeAllViews();
        RequestingServer.getAccusationTypeList(this, new RequestingServer.AsyncHttpGetDataListener(){
            @Override public void onSuccess(final Object data)
            {
                // The map is keyed by display name, so two types with the same name keep only the
                // last id. submit then maps both boxes to that id.
                accusationTypeMap.clear();

                List<AccusationType> accusationTypes = (List<AccusationType>) data;
                // Gives the number of rows at three per row, rounded up. For example, 7 types give
                // ceil(7/3.0) = 3 rows, and index 6 sits alone in the last row; 0 types give 0
                // rows.
                int max = accusationTypes.size(),loop = (int)Math.ceil(max* 1.0/ 3);
                for(int i = 0;i < loop;i++) {
                    TableRow tableRow = new TableRow(AccusationActivity.this);
                    tableRow.setLayoutParams(accusationTypeTabrowLayoutParams);

                    for(int j = 0;j < 3;j++) {
                        int index = i * 3 + j;
                        // 最后一行可能不满3个
                        if (index >= max)
                            break;
                        AccusationType accusationType = accusationTypes.get(index);
                        CheckBox radioButton = new CheckBox(AccusationActivity.this);
                        radioButton.setLayoutParams(accusationTypeRadioLayoutParams);
                        radioButton.setText(accusationType.name);
                        tableRow.addView(radioButton);
                        radioButton.setTextColor(radioButtonColor);
                        radioButton.setTextSize(17);
                        // View scaling draws the box and text at 70% size without changing the
                        // size measured for layout.
                        radioButton.setScaleX(0.7f);
                        radioButton.setScaleY(0.7f);

                        radioButtons.add(radioButton);
                        accusationTypeMap.put(accusationType.name, accusationType.accusationTypeId);
                    }

                    tableLayout.addView(tableRow);
                }
            }
            @Override public void onFailure(String content){System.out.println(content);}
        });

    }

    List<Integer> accusationTypeIds;
    String content;
    /**
     * Called from the layout with the clicked view. The local list shadows the field of the same
     * name and is copied into the field only after both checks pass, so a failed check leaves
     * earlier values in place.
     */
    public void submit(View v) {
        List<Integer>  accusationTypeIds = new ArrayList<Integer>();
        for (CheckBox checkBox : radioButtons)
        {
            // The id is looked up by the box's text, which is the type name set when the box was
            // built.
            if (checkBox.isChecked())
                accusationTypeIds.add(accusationTypeMap.get(checkBox.getText()));
        }
        if (accusationTypeIds.isEmpty()) {
            AlertDialog.showMsg(this, "请选择举报类型");
            return;
        }

        String content = ((EditText)findViewById(R.id.accusationContent)).getText().toString();
        // Text made only of whitespace counts as empty.
        if ((null == content) || (content.trim().length() == 0)) {
            AlertDialog.showMsg(this, "请输入举报内容");
            return;
        }
        this.accusationTypeIds = accusationTypeIds;
        this.content = content;

        // Starts the dialog for a result with request code 3, which onActivityResult matches.
        startActivityForResult(new Intent(this, AlertDialog.class).putExtra("titleIsCancel", true).putExtra("msg", "您确定要举报该用户吗？").putExtra("cancel", true), 3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_CANCELED counts as confirmation. The fields set in submit
        // supply the ids and the text.
        if ((requestCode == 3) && (resultCode != RESULT_CANCELED))
            RequestingServer.accusation(Integer.parseInt(userId), accusationTypeIds, content, this, new RequestingServer.AsyncHttpGetDataListener(){
                @Override public void onSuccess(final Object data)
                {
                    AlertDialog.showMsg(AccusationActivity.this, "您的举报，我们将尽快处理");
                    for(final CheckBox temp : radioButtons)
                        temp.setChecked(false);
                    ((EditText)findViewById(R.id.accusationContent)).setText("");
                    // The boxes and text field are reset before finish() closes the screen.
                    finish();
                }
                @Override public void onFailure(String content){}
            });
    }
}
