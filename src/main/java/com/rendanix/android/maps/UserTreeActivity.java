/*
 * Shows the signed-in user's member hierarchy from the static MapsActivity.memberInfos list as
 * nested rows that can be folded, and returns the chosen member's Id to the caller. onCreate
 * builds the row for the member whose Id equals MapsActivity.authenticatedCustomer.UserId.
 * CreateMember inflates each row, tags its views with the member Id and records the row in
 * memberViews. A row's arrow expands or collapses that member's direct children by flipping their
 * Expanded flags and by creating, re-showing or hiding their rows. Child rows sit inside the
 * parent's row, so hiding a row hides its subtree. Tapping a row's details ends the activity with
 * a result.
 */
package com.rendanix.android.maps;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.rendanix.android.maps.util.MemberInfo;

import java.util.ArrayList;
import java.util.List;

public class UserTreeActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private String TAG = UserTreeActivity.class.getSimpleName();
    RelativeLayout rlUserTreeParent;
    LinearLayout lnlUserTree;
    Button btnBackfromUserTree;
    Button btnRefreshNotifications;
    private Context context;
    int inflateTag = 0;

    List<View> memberViews = new ArrayList<>();
    ImageView parentImageTreeArrow;
    ProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_tree);

        rlUserTreeParent = (RelativeLayout) findViewById(R.id.rlUserTreeParent);
        lnlUserTree = (LinearLayout) findViewById(R.id.lnlUserTree);
        btnBackfromUserTree = (Button) findViewById(R.id.btnBackfromUserTree);
        context = this;

        //Get Root Member
        for (MemberInfo mi : MapsActivity.memberInfos) {
            // Every entry whose Id matches the signed-in user gets a root row at level 0. The list
            // is static and shared with MapsActivity, so flags written here and by the arrow
            // listener stay on those objects.
            if (mi.Id == MapsActivity.authenticatedCustomer.UserId) {
                mi.Expanded = false;
                mi.TreeLevel = 0;
                CreateMember(lnlUserTree, mi);
            }
        }
        // parentImageTreeArrow is set inside CreateMember only for the root row. With more than
        // one member, the first level is expanded automatically, as if the arrow were tapped.
        if (parentImageTreeArrow != null) {
            if (MapsActivity.memberInfos != null && MapsActivity.memberInfos.size() > 1) {
                // performClick runs the arrow's listener at once, so the root's children exist
                // before onCreate returns.
                parentImageTreeArrow.performClick();
            }
        }

        btnBackfromUserTree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        rlUserTreeParent.requestFocus();

    }

    /**
     * Adds the row for memberInfo under parentLinearLayout, or re-shows the row already in
     * memberViews with the same Id tag. A new row gets 40 px more left margin and 5 px more top
     * margin than its default params. Child rows are added inside their parent's row, so the
     * indents add up: the root's children start 40 px further in than the root.
     */
    private void CreateMember(final LinearLayout parentLinearLayout, MemberInfo memberInfo) {
        // Already created: just show it again
        for (View v : memberViews) {
            // Tags hold the boxed Id and are compared by string form, so an Integer tag matches
            // the int Id.
            if (String.valueOf(v.getTag()).equals(String.valueOf(memberInfo.Id))) {
                v.setVisibility(View.VISIBLE);
                return;
            }
        }

        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v = vi.inflate(R.layout.user_case, null);
        v.setTag(memberInfo.Id);

        LinearLayout lnlMemberDetails = (LinearLayout) v.findViewById(R.id.lnlMemberDetails);
        lnlMemberDetails.setTag(memberInfo.Id);

        final ImageView imgTreeArrow = (ImageView) v.findViewById(R.id.imgTreeArrow);
        imgTreeArrow.setTag(memberInfo.Id);

        if (memberInfo.Id == MapsActivity.authenticatedCustomer.UserId) {
            // Only the root's arrow is kept: onCreate clicks it to auto-expand, and the listener
            // uses it to decide on the no-children message.
            parentImageTreeArrow = imgTreeArrow;
        }

        ImageView imgTreeMember = (ImageView) v.findViewById(R.id.imgTreeMember);
        imgTreeMember.setTag(memberInfo.Id);

        // A member with no parent, or with TypeId 1, counts as root and gets the red icon.
        // Sub-users with TypeId 2 get the blue icon. Sub-users of any other type get no image set
        // here.
        if (memberInfo.ParentId != null && memberInfo.TypeId != 1) { //Sub users
            if (memberInfo.TypeId == 2) { //Member
                imgTreeMember.setVisibility(View.VISIBLE);
                imgTreeMember.setImageResource(android.R.color.transparent);
                // From Lollipop on, the drawable is resolved with the application theme; older
                // releases use the overload without a theme.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    //noinspection deprecation
                    imgTreeMember.setImageDrawable(this.getResources().getDrawable((R.drawable.user_blue_64), getApplicationContext().getTheme()));
                else
                    imgTreeMember.setImageDrawable(getResources().getDrawable(R.drawable.user_blue_64));
            }
        } else { //Root
            imgTreeMember.setVisibility(View.VISIBLE);
            imgTreeMember.setImageResource(android.R.color.transparent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                //noinspection deprecation
                imgTreeMember.setImageDrawable(UserTreeActivity.this.getResources().getDrawable((R.drawable.user_red_64), UserTreeActivity.this.getApplicationContext().getTheme()));
            else
                imgTreeMember.setImageDrawable(getResources().getDrawable(R.drawable.user_red_64));
        }

        TextView txtMemberTitle = (TextView) v.findViewById(R.id.txtMemberTitle);
        txtMemberTitle.setTag(memberInfo.Id);
        txtMemberTitle.setText(memberInfo.FullName);

        TextView txtMemberDeviceCount = (TextView) v.findViewById(R.id.txtMemberCount);
        txtMemberDeviceCount.setTag(memberInfo.Id);
        // Shows DeviceCount over TotalCount, e.g. 3 and 5 give (3/5).
        txtMemberDeviceCount.setText("(" + memberInfo.DeviceCount + "/" + memberInfo.TotalCount + ")");

        parentLinearLayout.addView(v);

        // Params are read only after addView. Inflating with a null root leaves the row without
        // params, and the LinearLayout parent then assigns default LinearLayout.LayoutParams,
        // which are MarginLayoutParams.
        ViewGroup.MarginLayoutParams vgp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        vgp.setMargins(vgp.leftMargin + 40, vgp.topMargin + 5, vgp.rightMargin, vgp.bottomMargin);
        v.setLayoutParams(vgp);

        //ALL View's
        memberViews.add(v);

        // The arrow is hidden first and becomes visible again only if a child is found, so a
        // member without children loses its arrow. Each child is toggled by its own Expanded flag.
        // Example with collapsed children A and B: the first tap expands both and shows the
        // collapse icon. The second tap shows the expand icon, hides both rows and clears A's
        // flag, then repeats this for B. A third tap re-shows both rows.
        imgTreeArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int expandedCount = 0;
                ImageView clickedArrowImage = (ImageView) view;
                clickedArrowImage.setVisibility(View.INVISIBLE);
                // Stays -1 only when no member has the tapped Id; then no child is touched.
                Integer clickedUserID = -1;
                for (MemberInfo m : MapsActivity.memberInfos) {
                    if (view.getTag().toString().equals(String.valueOf(m.Id))) {
                        clickedUserID = m.Id; //Parent ID
                        for (MemberInfo m2 : MapsActivity.memberInfos) {
                            if (m2.ParentId != null && m2.ParentId.equals(clickedUserID)) {
                                if (!m2.Expanded) {
                                    //Expand
                                    m2.Expanded = true;
                                    expandedCount++;
                                    // Only the first child expanded by this tap switches the icon.
                                    if (expandedCount == 1) {
                                        clickedArrowImage.setVisibility(View.VISIBLE);
                                        clickedArrowImage.setImageResource(android.R.color.transparent);

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                            //noinspection deprecation
                                            clickedArrowImage.setImageDrawable(UserTreeActivity.this.getResources().getDrawable((R.drawable.collapse_64), UserTreeActivity.this.getApplicationContext().getTheme()));
                                        else
                                            clickedArrowImage.setImageDrawable(getResources().getDrawable(R.drawable.collapse_64));
                                    }
                                    // The child row goes inside the clicked member's own row,
                                    // which is found by the shared Id tag. Hiding that row
                                    // therefore hides everything nested under it.
                                    for (View v : memberViews) {
                                        if (v.getTag().toString().equals(view.getTag().toString())) {
                                            LinearLayout childLayout = (LinearLayout) v;
                                            CreateMember(childLayout, m2);
                                            break;
                                        }
                                    }
                                } else {
                                    //Collapse
                                    clickedArrowImage.setVisibility(View.VISIBLE);
                                    clickedArrowImage.setImageResource(android.R.color.transparent);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                        //noinspection deprecation
                                        clickedArrowImage.setImageDrawable(UserTreeActivity.this.getResources().getDrawable((R.drawable.expand_64), UserTreeActivity.this.getApplicationContext().getTheme()));
                                    else
                                        clickedArrowImage.setImageDrawable(getResources().getDrawable(R.drawable.expand_64));

                                    // Hides the rows of all the clicked member's children, not
                                    // only m2's. Repeating this for each expanded child gives the
                                    // same result.
                                    for (MemberInfo m3 : MapsActivity.memberInfos) {
                                        if (m3.ParentId != null && m3.ParentId.equals(clickedUserID)) {
                                            for (View v : memberViews) {
                                                if (v.getTag().toString().equals(String.valueOf(m3.Id))) {
                                                    v.setVisibility(View.GONE);
                                                }
                                            }
                                        }
                                    }

                                    // Only m2's flag is cleared here; the other expanded children
                                    // are cleared when the outer loop reaches them.
                                    m2.Expanded = false;
                                }
                            }
                        }
                        break;
                    }
                }
                // A still-INVISIBLE arrow means no child was found; the message is shown only for
                // the root's arrow.
                if (clickedArrowImage.getVisibility() == View.INVISIBLE && (view == parentImageTreeArrow)) {
                    Toast.makeText(context, "این کاربر زیرمجموعه ای ندارد", Toast.LENGTH_SHORT).show();
                }
            }
        });
        lnlMemberDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is the boxed member Id, so the cast unboxes it. The Intent carries it as
                // USER_ID with SOURCE set to this class's simple name, and finish returns it with
                // RESULT_OK.
                int memberId = (int) view.getTag();
                Intent intent = new Intent();
                intent.putExtra("SOURCE", UserTreeActivity.class.getSimpleName());
                intent.putExtra("USER_ID", memberId);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
