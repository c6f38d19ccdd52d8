/*
 * Holds the comment form: a user name, the text, a rating spinner, a user icon and attached
 * pictures. Each PictureItem in pictures has a matching thumbnail ImageView in pictureContainer,
 * placed before the add button and tagged with the picture's path, so a deletion reported through
 * onDelete can find both. Submitting builds a Comment through createPost and fillPost, stores the
 * name and icon in preferences for the next form, and then hands the post and pictures to the
 * GeoInfoActivity host. Form contents survive re-creation through onSaveInstanceState, and
 * pictures are released when the form is reset or the fragment is destroyed.
 */
package com.lanrelia.geoobjectmap;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Фрагмент для отправки комментария и прикрепления изображений к нему
 */
public class WriteCommentFragment extends Fragment
        implements PictureViewDialogFragment.LocalPictureViewDialogListener {
    private LinearLayout pictureContainer;
    private ImageButton addPictureButton;
    private EditText nameEdit, commentEdit;
    private Spinner ratingSpinner;
    private ImageView iconView;
    private Button submitButton;
    /**
     * Raw list whose elements are PictureItem objects; its order matches the order of the
     * thumbnails in pictureContainer.
     */
    private List pictures = new ArrayList<PictureItem>();
    private String iconName;
    private SharedPreferences prefs;
    private ToastPresenter toaster;

    private void addPictureView(PictureItem item) {
        ImageView iv = new ImageView(getActivity());
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The thumbnail file is decoded for display, while the tag keeps the full picture's path,
        // and onDelete matches views against this tag.
        iv.setImageBitmap(BitmapFactory.decodeFile(item.getThumbnail().getPath()));
        iv.setTag(item.getPicture().getPath());
        iv.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                DialogFragment newFragment =
                        PictureViewDialogFragment.newInstance(WriteCommentFragment.this, item.getPicture().toString(), (String)v.getTag());
                newFragment.show(getChildFragmentManager(), "");
            }
        });

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)addPictureButton.getLayoutParams();
        // Inserting at the add button's index keeps the button after every thumbnail, and reusing
        // its layout params gives each thumbnail the button's size and margins.
        int index = pictureContainer.indexOfChild(addPictureButton);
        pictureContainer.addView(iv, index, layoutParams);
        pictureContainer.requestLayout();
        iv.requestLayout();
    }

    /**
     * Appends the picture and shows its thumbnail. Hiding the button with INVISIBLE rather than
     * GONE keeps its slot in the row, so the thumbnails don't shift.
     */
    public void addPicture(PictureItem picture) {
        pictures.add(picture);
        addPictureView(picture);

        /* Если превышено лимит максимального количества фоток,
           то убираем кнопку дабавления фоток */
        if(pictures.size() >= 5)
            addPictureButton.setVisibility(View.INVISIBLE);
    }

    public void resetForm() {
        if(commentEdit != null)
            commentEdit.setText("");

        // Each picture is released before the list is cleared, and the name field keeps what was
        // typed.
        for(PictureItem item: (List<PictureItem>)pictures)
            item.release();

        pictures.clear();

        // Thumbnails are gathered first and removed afterwards, because removing inside the index
        // loop would shift later children. Every ImageButton, the add button included, stays.
        List<View> childPictures = new ArrayList();
        int n = pictureContainer.getChildCount();
        for(int i = 0; i < n; ++i) {
            View child = pictureContainer.getChildAt(i);
            if(!(child instanceof ImageButton))
                childPictures.add(child);
        }

        for(View v: childPictures)
            pictureContainer.removeView(v);

        addPictureButton.setVisibility(View.VISIBLE);
        pictureContainer.requestLayout();
    }

    // Конструирование нового пустого поста для отправки
    protected Comment createPost() { return new Comment(); }

    // Заполнение поста пользовательскими данными
    protected Comment fillPost(Comment post) {
        // Positions run from rating 5 down to 1, so the default position 2 stores "3". The rating
        // is stored as a string.
        post.reputation = String.valueOf(5 - ratingSpinner.getSelectedItemPosition());
        post.text = commentEdit.getText().toString();
        post.userName = nameEdit.getText().toString();
        post.userIconName = iconName;

        return post;
    }

    /**
     * A null or unknown name gives no icon id. The fallback icon is then shown and iconName
     * becomes null, so submit removes the saved icon key.
     */
    public void setIcon(String iconName) {
        int iconId = iconName == null ? 0 : getResources().getIdentifier(iconName, "drawable", getActivity().getPackageName());
        if(iconId == 0) {
            iconView.setImageResource(DrawableIds.noUserIcon);
            this.iconName = null;
            return;
        }

        this.iconName = iconName;
        iconView.setImageResource(iconId);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toaster = new ToastPresenter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // InfoDialogFragment reads and writes the same "map" file.
        prefs = getActivity().getSharedPreferences("map", Context.MODE_PRIVATE);

        View root = inflater.inflate(LayoutIds2.fragmentWriteComment, null, false);

        nameEdit = root.findViewById(ViewIds.userNameEdit);
        commentEdit = root.findViewById(ViewIds.commentEdit);

        ratingSpinner = root.findViewById(ViewIds.reputationSpinner);
        // ReputationAdapter only uses the number of these five entries, since it draws each row
        // from its position.
        String[] adapterData = {"5", "4", "3", "2", "1"};
        ReputationAdapter adapter = new ReputationAdapter(getActivity(), adapterData);
        ratingSpinner.setAdapter(adapter);

        iconView = root.findViewById(ViewIds.userIconImage);
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                DialogFragment newFragment = new UserIconPickerDialogFragment();
                newFragment.show(getChildFragmentManager(), "");
            }
        });

        pictureContainer = root.findViewById(ViewIds.pictureContainer);

        addPictureButton = root.findViewById(ViewIds.addPictureButton);
        addPictureButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Without storage permission, only a toast appears. Otherwise the picture-source
                // dialog is shown on the parent fragment manager, not the child one.
                if(!PermissionChecks.hasStoragePermissions(getContext()))
                    new ToastPresenter(getContext()).showToast(AppResourceIds.storagePermissionRequired, Toast.LENGTH_LONG);
                else
                    SelectPictureSourceDialogFragment.newInstance().show(getFragmentManager(), "");
            }
        });

        submitButton = root.findViewById(ViewIds.postCommentButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Отправка запроса на отправку комментария
                Comment post = fillPost(createPost());

                // The catch covers both the preference commit and the hand-off, including a host
                // that is not a GeoInfoActivity. Either failure only shows the error toast, and
                // the form is not reset here.
                try {
                    // Сохранение имени пользователя и выбранной иконки для будущего использования
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("user_name", post.userName);
                    // Ключ иконки удаляем, если она не выбрана
                    if(iconName == null)
                        editor.remove("user_icon_name");
                    else
                        editor.putString("user_icon_name", iconName);
                    // commit writes synchronously, so the name and icon are saved before posting
                    // starts.
                    editor.commit();

                    // Отправка поста со всеми прилагаемыми фотками
                    ((GeoInfoActivity)getActivity()).startCommentPosting(post, pictures);
                } catch(Exception e) {
                    // Toast с сообщением об ошибке
                    toaster.showToast(AppResourceIds.commentPostingFailed, Toast.LENGTH_SHORT);
                }
            }
        });
        
        // A fresh form restores the last saved name and icon, falling back to
        // user_icon_young_man_01, and selects position 2, which is rating 3.
        if(savedInstanceState == null) {
            nameEdit.setText(prefs.getString("user_name", ""));
            commentEdit.setText("");
            setIcon(prefs.getString("user_icon_name", "user_icon_young_man_01"));
            ratingSpinner.setSelection(2);
            pictures.clear();
        } else {
            nameEdit.setText(savedInstanceState.getString("user_name"));
            commentEdit.setText(savedInstanceState.getString("comment"));
            setIcon(savedInstanceState.getString("user_icon_name"));
            // The saved value is the spinner position, not the rating, so it is restored
            // unchanged.
            ratingSpinner.setSelection(savedInstanceState.getInt("reputation_index", 2));
            // Pictures are rebuilt from their original URIs. One that fails with IOException is
            // dropped silently, and the add button hides again if five come back.
            List<Uri> list = (List<Uri>)savedInstanceState.getSerializable("org_picture_uri_list");
            for(Uri uri: list)
                try { addPicture(new PictureItem(getActivity(), uri)); } catch (IOException e) {}
        }

        return root;
    }

    // Убираем изображение с указанным путем
    @Override
    public void onDelete(String imagePath, String viewPath) {
        int n = pictureContainer.getChildCount();
        for(int i = 0; i < n; ++i) {
            View child = pictureContainer.getChildAt(i);
            // Views are matched by the path tag set in addPictureView, and the loop stops at the
            // first match, so the index shift caused by removal is never reached.
            if(child.getTag().equals(viewPath)) {
                pictureContainer.removeView(child);
                break;
            }
        }

        // The loop breaks right after removing, so the for-each iterator never advances over the
        // changed list.
        for(PictureItem item: (List<PictureItem>)pictures)
            if(item.getPicture().getPath().equals(imagePath)) {
                item.release();
                pictures.remove(item);
                break;
            }

        /* Раз одна фотка была удалена, при условии, что изначально фоток
           было максимальное количество, то снова разрешаем добавлять фотки */
        if(addPictureButton.getVisibility() != View.VISIBLE &&
                pictures.size() < 5)
            addPictureButton.setVisibility(View.VISIBLE);

        pictureContainer.requestLayout();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing the pictures here ties their lifetime to the fragment's.
        resetForm();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // The keyboard is hidden only when the fragment becomes hidden. A missing activity or
        // focused view throws, and that exception is ignored.
        try {
            Activity activity = getActivity();
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if(hidden)
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        catch(Exception e) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("user_name", nameEdit.getText().toString());
        outState.putString("comment", commentEdit.getText().toString());
        outState.putString("user_icon_name", iconName);
        outState.putInt("reputation_index", ratingSpinner.getSelectedItemPosition());

        // Only each picture's original URI is saved, and onCreateView builds new PictureItems from
        // these URIs on restore.
        List<Uri> list = new ArrayList<Uri>(pictures.size());
        for(PictureItem item: (List<PictureItem>)pictures)
            list.add(item.getOriginalUri());
        outState.putSerializable("org_picture_uri_list", (Serializable)list);
    }
}
