/*
 * Lets the user pick a my-page icon from eight preset images or from a gallery image, which may be
 * cropped first, and stores the choice under one key in default shared preferences. Each
 * selectable image has a check mark view; a selection clears every check and shows one, and saving
 * reads back which check is visible. A picked image (request code 0) is passed on to the system
 * crop action (request code 1), which writes to a fixed file in the mypage download folder. If
 * cropping cannot start, the picked image's media path is used directly. The stored value is
 * either a preset index "0" to "7" or a file path, and loadSavedIcon tells them apart by whether
 * it contains "/".
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.ksd.download.DownloadFileUtil;
import jp.alvono.android.store.util.Logger;

/**
 * アイコン設定 Fragment ビューの生成および処理を定義します。
 */
public class MyPageIconSettingFragment extends BaseFragment implements
        View.OnClickListener {

    private static final String CLASS_NAME = "MyPageIconSettingFragment";

    /**
     * Check marks for the eight preset icons; a VISIBLE one marks the current selection, and
     * saveSelectedIcon maps checkIcon1 to checkIcon8 onto stored indexes "0" to "7".
     */
    private ImageView checkIcon1;
    private ImageView checkIcon2;
    private ImageView checkIcon3;
    private ImageView checkIcon4;
    private ImageView checkIcon5;
    private ImageView checkIcon6;
    private ImageView checkIcon7;
    private ImageView checkIcon8;
    /**
     * Preview of the picked or cropped image file; it is also clickable to select that file as the
     * icon.
     */
    private ImageView selectedIconView;
    /**
     * Check mark for the file-based icon; when it is VISIBLE, saveSelectedIcon stores the text of
     * selectedFileNameView as the icon path.
     */
    private ImageView checkFileIconView;
    /**
     * Holds the absolute path of the chosen file; this text is the value that gets saved, and it
     * is compared with the file_not_select string to decide whether the preview may be selected.
     */
    private TextView selectedFileNameView;
    private Button fileSelectedButton;
    /**
     * Where the crop activity is told to write; it is set in startCrop before launch and read when
     * request code 1 returns, and always points at the file from buildIconFile.
     */
    private Uri cropOutputUri;
    /**
     * This is the application context taken in onAttach, so it outlives the hosting activity.
     * getTitle depends on it and needs onAttach to have run first.
     */
    private Context context;

    @Override
    public boolean hasTitle() {
        return false;
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.icon_setting);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for getTitle, the preference helpers and buildIconFile, which all use it after
        // attach.
        context = activity.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Logger.logDebug(CLASS_NAME, "onCreateView");
        return inflater.inflate(R.layout.fragment_mypage_icon_setting,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Logger.logDebug(CLASS_NAME, "onViewCreated");
        // All eight preset images, both buttons and the file preview send clicks to this
        // fragment's onClick, which dispatches on the view id.
        view.findViewById(R.id.img_icon_1).setOnClickListener(this);
        view.findViewById(R.id.img_icon_2).setOnClickListener(this);
        view.findViewById(R.id.img_icon_3).setOnClickListener(this);
        view.findViewById(R.id.img_icon_4).setOnClickListener(this);
        view.findViewById(R.id.img_icon_5).setOnClickListener(this);
        view.findViewById(R.id.img_icon_6).setOnClickListener(this);
        view.findViewById(R.id.img_icon_7).setOnClickListener(this);
        view.findViewById(R.id.img_icon_8).setOnClickListener(this);

        checkIcon1 = (ImageView) view.findViewById(R.id.img_check_1);
        checkIcon2 = (ImageView) view.findViewById(R.id.img_check_2);
        checkIcon3 = (ImageView) view.findViewById(R.id.img_check_3);
        checkIcon4 = (ImageView) view.findViewById(R.id.img_check_4);
        checkIcon5 = (ImageView) view.findViewById(R.id.img_check_5);
        checkIcon6 = (ImageView) view.findViewById(R.id.img_check_6);
        checkIcon7 = (ImageView) view.findViewById(R.id.img_check_7);
        checkIcon8 = (ImageView) view.findViewById(R.id.img_check_8);

        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_setting).setOnClickListener(this);

        // ファイル選択ボタン
        fileSelectedButton = (Button) view.findViewById(R.id.btn_file_selected);
        fileSelectedButton.setOnClickListener(this);
        // 選択した画像ビュー
        selectedIconView = (ImageView) view
                .findViewById(R.id.img_selected_icon);
        selectedIconView.setOnClickListener(this);

        checkFileIconView = (ImageView) view
                .findViewById(R.id.img_check_file_icon);
        // 選択したファイル名ビュー
        selectedFileNameView = (TextView) view
                .findViewById(R.id.text_selected_file_name);

        // 保存済アイコンが存在する場合は表示する
        loadSavedIcon();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View v) {
        // Each preset branch clears every check, including the file one, before showing its own,
        // so at most one selection is visible at a time.
        switch (v.getId()) {
            case R.id.img_icon_1:
                clearCheckIcons();
                checkIcon1.setVisibility(View.VISIBLE);
                break;
            case R.id.img_icon_2:
                clearCheckIcons();
                checkIcon2.setVisibility(View.VISIBLE);
                break;
            case R.id.img_icon_3:
                clearCheckIcons();
                checkIcon3.setVisibility(View.VISIBLE);
                break;
            case R.id.img_icon_4:
                clearCheckIcons();
                checkIcon4.setVisibility(View.VISIBLE);
                break;
            case R.id.img_icon_5:
                clearCheckIcons();
                checkIcon5.setVisibility(View.VISIBLE);
                break;
            case R.id.img_icon_6:
                clearCheckIcons();
                checkIcon6.setVisibility(View.VISIBLE);
                break;
            case R.id.img_icon_7:
                clearCheckIcons();
                checkIcon7.setVisibility(View.VISIBLE);
                break;
            case R.id.img_icon_8:
                clearCheckIcons();
                checkIcon8.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_file_selected:
                // Asks any app that offers image content for a picture; the answer comes back to
                // onActivityResult with request code 0. If no app handles it, the exception is
                // only logged and nothing changes.
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                try {
                    startActivityForResult(intent, 0);
                } catch (ActivityNotFoundException e) {
                    Logger.logErrorException(CLASS_NAME, e);
                }
                break;
            case R.id.img_selected_icon:
                // The file preview can be selected only when the file name text differs from the
                // file_not_select string, that is, after a file was chosen or loaded.
                if (selectedFileNameView != null
                        && !TextUtils.equals(selectedFileNameView.getText(),
                                getString(R.string.file_not_select))) {
                    clearCheckIcons();
                    checkFileIconView.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.btn_cancel:
                // Leaves without saving, so the stored preference keeps its previous value.
                clearBackStack();
                break;
            case R.id.btn_setting:
                // saveSelectedIcon must run before clearBackStack because it reads the visibility
                // of the check views and the name text of this view.
                saveSelectedIcon();
                clearBackStack();
                break;
            default:
                break;
        }
    }

    /**
     * Uses INVISIBLE, so the check views keep their layout space while hidden.
     */
    private void clearCheckIcons() {
        checkIcon1.setVisibility(View.INVISIBLE);
        checkIcon2.setVisibility(View.INVISIBLE);
        checkIcon3.setVisibility(View.INVISIBLE);
        checkIcon4.setVisibility(View.INVISIBLE);
        checkIcon5.setVisibility(View.INVISIBLE);
        checkIcon6.setVisibility(View.INVISIBLE);
        checkIcon7.setVisibility(View.INVISIBLE);
        checkIcon8.setVisibility(View.INVISIBLE);
        checkFileIconView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the image picker; null data, a non-OK result or any other code falls
        // through to the later branches.
        if (data != null && requestCode == 0 && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            if (uri != null) {
                try {
                    // クロップできない場合は選択画像をそのまま表示する
                    if (!startCrop(uri)) {
                        String absolutePath = getPathFromUri(uri);
                        if (absolutePath != null) {
                            clearCheckIcons();
                            selectedIconView.setImageURI(uri);
                            checkFileIconView.setVisibility(View.VISIBLE);
                            selectedFileNameView.setText(absolutePath);
                        }
                    }
                } catch (Exception e) {
                    // An exception while starting the crop falls back to the same direct display
                    // as a crop that could not start.
                    Logger.logErrorException(CLASS_NAME, e);
                    String absolutePath = getPathFromUri(uri);
                    if (absolutePath != null) {
                        clearCheckIcons();
                        selectedIconView.setImageURI(uri);
                        checkFileIconView.setVisibility(View.VISIBLE);
                        selectedFileNameView.setText(absolutePath);
                    }
                }
            }
        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // Request code 1 is the crop result; the output is read from cropOutputUri rather than
            // from data, because the crop was asked to write to EXTRA_OUTPUT with return-data
            // false.
            File cropOutputFile = cropOutputUri != null ? new File(cropOutputUri.getPath()) : null;
            if (cropOutputUri != null && cropOutputFile != null) {
                clearCheckIcons();
                Toast.makeText(context, "トリミングOK",
                        Toast.LENGTH_SHORT).show();
                // The crop rewrites the same mypage_icon.jpg, so the URI can equal the one already
                // shown; clearing it first makes the view drop the old image before it reads the
                // new file contents.
                selectedIconView.setImageURI(null);
                selectedIconView.setImageURI(cropOutputUri);
                checkFileIconView.setVisibility(View.VISIBLE);
                selectedFileNameView.setText(cropOutputFile.getAbsolutePath());
            }
        } else {
            // Reached for cancelled or failed results of either request. The file check is hidden
            // with GONE, unlike the INVISIBLE used by clearCheckIcons, and the preset checks stay
            // as they were.
            Logger.logError(CLASS_NAME, "error");
            checkFileIconView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true only when the crop activity was started. It returns false when no activity
     * answers the crop action, when buildIconFile gives null, or when the launch throws
     * ActivityNotFoundException.
     */
    private boolean startCrop(Uri data) {
        boolean crop = false;
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");

        PackageManager pm = getActivity().getPackageManager();
        List<ResolveInfo> list = null;
        try {
            // The query runs before any data is set, so only the action and the image type decide
            // whether a crop activity exists; an empty list ends the method with false.
            list = pm.queryIntentActivities(intent, 0);
            if (list.size() == 0) {
                return false;
            }
        } catch (NullPointerException e) {
            // If the query throws, list stays null and the method falls through to return false.
            Logger.logErrorException(CLASS_NAME, e);
        }

        if (list != null) {
            File iconFile = buildIconFile();
            if (iconFile != null) {
                intent.setData(data);
                // Set before launch so onActivityResult can find the output file; it stays set
                // even if the launch then fails.
                cropOutputUri = Uri.fromFile(iconFile);
                // The output size comes from the grid thumbnail dimensions, and aspect 1:1 asks
                // for a square; these are only extras, and their effect depends on the crop app.
                int width = getResources().getDimensionPixelSize(
                        R.dimen.grid_thumbnail_width);
                int height = getResources().getDimensionPixelSize(
                        R.dimen.grid_thumbnail_height);
                Logger.logDebug(CLASS_NAME, "Height : " + height);
                Logger.logDebug(CLASS_NAME, "Width : " + width);
                intent.putExtra("outputX", width);
                intent.putExtra("outputY", height);
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);

                intent.putExtra("scale", true);
                intent.putExtra("return-data", false);
                intent.putExtra("outputFormat",
                        Bitmap.CompressFormat.JPEG.toString());
                // The result is written to the icon file instead of being returned in the result
                // intent (return-data is false).
                intent.putExtra(MediaStore.EXTRA_OUTPUT, cropOutputUri);
                intent.putExtra("setWallpaper", false);
                intent.putExtra("noFaceDetection", false);
                try {
                    startActivityForResult(intent, 1);
                    crop = true;
                } catch (ActivityNotFoundException e) {
                    Logger.logErrorException(CLASS_NAME, e);
                }
            }
        }

        return crop;
    }

    /**
     * Builds the folder path from the external download root plus the main and mypage subfolders
     * via DownloadFileUtil, and creates the folders if they are missing. Returns null only when
     * mkdirs fails. The file itself is not created, so callers check exists() where it matters.
     */
    private File buildIconFile() {
        String iconSaveDirectory = DownloadFileUtil
                .getExternalDownloadRoot(context);
        iconSaveDirectory = DownloadFileUtil.appendMainDirectory(context,
                iconSaveDirectory);
        iconSaveDirectory = DownloadFileUtil.appendMypageDirectory(context,
                iconSaveDirectory);

        File iconSaveDirectoryFile = new File(iconSaveDirectory);
        boolean created = true;
        if (!iconSaveDirectoryFile.exists()) {
            created = iconSaveDirectoryFile.mkdirs();
        }

        File iconFile = null;

        if (!created) {
            return iconFile;
        }

        String absolutePath = iconSaveDirectoryFile.getAbsolutePath();
        // The file name is fixed, so each crop overwrites the previous icon file.
        iconFile = new File(absolutePath,
                "mypage_icon.jpg");

        return iconFile;
    }

    /**
     * Queries the content resolver for the MediaColumns.DATA column of the URI and returns the
     * value from the first row. Returns null when there is no cursor, no row, or an exception; the
     * exception is logged and the cursor is closed in every case.
     */
    private String getPathFromUri(final Uri uri) {
        String absolutePath = null;
        Cursor cursor = null;
        try {
            cursor = getActivity().getContentResolver().query(uri,
                    new String[] {
                        MediaColumns.DATA
                    }, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int index = cursor
                            .getColumnIndexOrThrow(MediaColumns.DATA);
                    absolutePath = cursor.getString(index);
                }
            }
        } catch (Exception e) {
            Logger.logErrorException(CLASS_NAME, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return absolutePath;
    }

    /**
     * Tests the checks in order, preset 1 first and the file icon last, and the first visible one
     * wins; for example, a visible checkIcon4 stores "3". If none is visible, nothing is written
     * and the old value stays.
     */
    private void saveSelectedIcon() {
        if (checkIcon1.getVisibility() == View.VISIBLE) {
            saveIconPath(context, "0");
        } else if (checkIcon2.getVisibility() == View.VISIBLE) {
            saveIconPath(context, "1");
        } else if (checkIcon3.getVisibility() == View.VISIBLE) {
            saveIconPath(context, "2");
        } else if (checkIcon4.getVisibility() == View.VISIBLE) {
            saveIconPath(context, "3");
        } else if (checkIcon5.getVisibility() == View.VISIBLE) {
            saveIconPath(context, "4");
        } else if (checkIcon6.getVisibility() == View.VISIBLE) {
            saveIconPath(context, "5");
        } else if (checkIcon7.getVisibility() == View.VISIBLE) {
            saveIconPath(context, "6");
        } else if (checkIcon8.getVisibility() == View.VISIBLE) {
            saveIconPath(context, "7");
        } else if (checkFileIconView.getVisibility() == View.VISIBLE
                && selectedFileNameView != null) {
            // For a file icon the saved value is the name view's text, which is the absolute path
            // set by onActivityResult or loadSavedIcon.
            CharSequence filePath = selectedFileNameView.getText();
            saveIconPath(context, String.valueOf(filePath));
        }
    }

    private void loadSavedIcon() {
        // トリミングしたアイコンファイルが存在する場合は読み込む
        File iconFile = buildIconFile();
        // The cropped file is shown in the preview whenever it exists, whatever icon is stored,
        // but its check is not set here.
        if (iconFile != null && iconFile.exists()) {
            selectedIconView.setImageURI(Uri.parse(iconFile.getAbsolutePath()));
            selectedFileNameView.setText(iconFile.getAbsolutePath());
        }
        // 保存済のアイコンインデックス値またはアイコンパスから選択状態を復元する
        String iconIndex = loadIconPath(context);
        // loadIconPath defaults to "0", so with nothing stored the first preset is selected
        // through the switch; the else branch runs only when an empty string was stored.
        if (!TextUtils.isEmpty(iconIndex)) {
            // A value without "/" is read as a preset index and one with "/" as a file path. For
            // example, "5" shows checkIcon6, and an index outside 0 to 7 such as "9" reaches the
            // default and shows checkIcon1.
            if (iconIndex.indexOf("/") == -1) {
                switch (Integer.parseInt(iconIndex)) {
                    case 0:
                        checkIcon1.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        checkIcon2.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        checkIcon3.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        checkIcon4.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        checkIcon5.setVisibility(View.VISIBLE);
                        break;
                    case 5:
                        checkIcon6.setVisibility(View.VISIBLE);
                        break;
                    case 6:
                        checkIcon7.setVisibility(View.VISIBLE);
                        break;
                    case 7:
                        checkIcon8.setVisibility(View.VISIBLE);
                        break;
                    default:
                        checkIcon1.setVisibility(View.VISIBLE);
                        break;
                }
            } else {
                // A stored path whose file no longer exists is removed from preferences, and the
                // selection falls back to the first preset.
                File file = new File(iconIndex);
                if (file.exists()) {
                    selectedIconView.setImageURI(Uri.parse(iconIndex));
                    checkFileIconView.setVisibility(View.VISIBLE);
                    selectedFileNameView.setText(iconIndex);
                } else {
                    clearIconPath(context);
                    checkIcon1.setVisibility(View.VISIBLE);
                }
            }
        } else {
            checkIcon1.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writes synchronously with commit; loadIconPath reads the same key and clearIconPath removes
     * it.
     */
    public static void saveIconPath(Context context, String iconPath) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("key_my_page_icon_path", iconPath)
                .commit();
    }

    /**
     * Returns "0", the first preset's index, when nothing has been stored.
     */
    public static String loadIconPath(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                "key_my_page_icon_path", "0");
    }

    /**
     * After the removal, loadIconPath yields its default "0" again.
     */
    public static void clearIconPath(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        editor.remove("key_my_page_icon_path");
        editor.commit();
    }
}
