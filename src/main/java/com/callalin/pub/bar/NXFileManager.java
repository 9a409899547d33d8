/*
 * Keeps a patcher's files on disk under one root folder with three subfolders: Patch for stable
 * metadata, Resource for installed files, and Temp for downloads in progress. Downloaded files sit
 * in Temp under "group/path" names and are checked against MD5 hashes. They can be rebuilt from an
 * xdelta3 delta against the installed copy, then promoted into Resource without the group prefix.
 * Metadata such as the patch object, version maps, hash maps, group sets and report bodies is
 * stored as single Java-serialized objects. Lookups fall back from Resource and Temp to the app's
 * packaged assets, and some metadata moves from Resource to Patch the first time it is read.
 */
package com.callalin.pub.bar;

import android.content.Context;
import android.text.TextUtils;

import com.callalin.pub.bar.jni.NXPatcherXDelta3Patch;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, and the only mutable state is the cached root directory, so every
 * directory helper shares one root until resetDefaultDirectory clears it. The unchecked
 * suppression covers the generic cast in readObjectFromFile, where each caller picks the result
 * type by the variable it assigns to.
 */
@SuppressWarnings ( "unchecked" )
class NXFileManager
{
    // Chunk size for reading a file while hashing; the digest does not depend on it.
    private static final int    BUFFER_SIZE = 16 * 1024;
    // Digests are rendered as 32 lower-case hex characters and always compared case-insensitively
    // with the expected hash.
    private static final String HASH_ALGORITHM = "MD5";
    // Appended under the configured file root or the external files directory to form the shared
    // root.
    private static final String NXRootDirectory ="PUB";
    private static final String NXPatchDirectory = "Patch";
    private static final String NXResourceDirectory = "Resource";
    private static final String NXTempDirectory = "Temp";
    // Fixed metadata file names. Each one holds a single object written by writeObjectToFile,
    // except res_ver, which is plain text.
    private static final String NXPatchFileName = "patchData";
    // patch.version holds one Integer, while patch.version.map holds a Map from group name to
    // version.
    private static final String NXPatchVersionKey = "patch.version";
    private static final String NXPatchVersionMapKey = "patch.version.map";
    private static final String NXPatchFilesHash = "patch.file.hash";
    private static final String NXPatchDownloadFilesName = "download_files_info";
    private static final String NXPatchDownloadingFilesInfoName = "downloading_info";
    private static final String NXPatchOBBVersionFile = "patch.obb.version";
    private static final String NXPatchDownloadingGroupName = "patch.downloading.groupname";
    private static final String NXPrevPatchInformation = "patch.prev.information";
    private static final String NXPatchReportMap = "patch.report.data";
    private static final String NXPatchDownloadedBody = "report_downloaded_body";
    // Holds a random UUID as text and is spared by deleteFilesNotIn.
    private static final String NXResourceUUIDFile = "res_ver";

    // Built lazily by defaultDirectory and cleared by resetDefaultDirectory.
    private static File _defaultDirectory = null;

    // Checks Resource, then Temp, then packaged assets, and the first hit wins. With compareHash,
    // a copy whose hash differs counts as absent, so the search moves on to the next location
    // instead of failing.
    static boolean fileExistsOnLocal(Context context, NXPatcherFile file, boolean compareHash )
    {
        if( file == null ) return false;

        if( fileExistsOnTempAndResourcePath( context, file, compareHash ) )
        {
            return true;
        }
        else if( fileExistsOnStreamingAssetsPath( context, file, compareHash ) )
        {
            return true;
        }
        return false;
    }

    static boolean fileExistsOnStreamingAssetsPath(Context context, NXPatcherFile file, boolean compareHash )
    {
        if( file == null ) return false;

        // Returns null when the asset cannot be opened, which ends the check as not found.
        String streamingAssetsPath = getStreamingAssetsFilePath( context, file.getPath() );
        if( streamingAssetsPath == null ) return false;

        if( compareHash )
        {
            try
            {
                // The asset is hashed straight from the asset stream by its plain path; fileMd5
                // closes that stream.
                String assetHash = fileMd5( context.getAssets().open( file.getPath() ), file.getPath() );
                // fileMd5 returns null on read errors, and equalsIgnoreCase(null) is false, so an
                // unreadable asset counts as a mismatch.
                if( !file.getHash().equalsIgnoreCase( assetHash ) ) return false;
            }
            catch( Exception e ){ return false; }
        }
        return true;
    }

    // Resource copies are stored by the file's plain path with no group prefix. fileInDirectory
    // yields null for a path that resolves outside Resource.
    static boolean fileExistsOnResourcePath(Context context, NXPatcherFile file, boolean compareHash )
    {
        if( file == null ) return false;

        File checkFile = getResourceFilePath( context, file.getPath() );
        if( checkFile != null && checkFile.exists() )
        {
            if( compareHash )
            {
                if( file.getHash().equalsIgnoreCase( fileMd5( checkFile ) ) ) return true;
            }
            else return true;
        }
        return false;
    }

    // Tries the Resource copy by plain path first, then the Temp copy under the group prefix. For
    // example, group "base" and path "/data/a.bin" are looked up as Temp/base/data/a.bin.
    static boolean fileExistsOnTempAndResourcePath(Context context, NXPatcherFile file, boolean compareHash )
    {
        if( file == null ) return false;

        File checkFile = getResourceFilePath( context, file.getPath() );
        if( checkFile != null && checkFile.exists() )
        {
            if( compareHash )
            {
                if( file.getHash().equalsIgnoreCase( fileMd5( checkFile ) ) ) return true;
            }
            else return true;
        }

        // pathCombine gives null when either part is empty, which skips the Temp check entirely.
        String hashFileName = pathCombine( file.getGroupName(), file.getPath() );
        if( hashFileName != null )
        {
            checkFile = getTempFileDownloadPath( context, hashFileName );
            if( checkFile != null && checkFile.exists() )
            {
                if( compareHash )
                {
                    if( file.getHash().equalsIgnoreCase( fileMd5( checkFile ) ) ) return true;
                }
                else return true;
            }
        }
        return false;
    }

    // Looks only at the downloaded copy in Temp, for example to verify an xdelta3 output before
    // promoting it.
    static boolean fileExistsOnTempPath( Context context, NXPatcherFile file, boolean compareHash )
    {
        if( file == null ) return false;

        String hashFileName = pathCombine( file.getGroupName(), file.getPath() );
        if( hashFileName != null )
        {
            File checkFile = getTempFileDownloadPath( context, hashFileName );
            if( checkFile != null && checkFile.exists() )
            {
                if( compareHash )
                {
                    if( file.getHash().equalsIgnoreCase( fileMd5( checkFile ) ) ) return true;
                }
                else return true;
            }
        }
        return false;
    }

    // Looks for the delta file in Temp under the same group prefix as its target. Unlike the other
    // checks, its hash is always compared, against the delta's own hash rather than the target's.
    static boolean xd3FileExists( Context context, NXPatcherFile file )
    {
        if( file != null && file.getBDiffFile() != null )
        {
            NXBDiffFile bDiff = file.getBDiffFile();

            String hashFileName = pathCombine( file.getGroupName(), bDiff.getPath() );
            if( hashFileName != null )
            {
                File checkFile = getTempFileDownloadPath( context, hashFileName );
                if( checkFile != null && checkFile.exists() )
                {
                    if( bDiff.getHash().equalsIgnoreCase( fileMd5( checkFile ) ) ) return true;
                }
            }
        }
        return false;
    }

    // When a hash-verified copy already ships in the packaged assets, any Temp or Resource
    // duplicate is removed, so later lookups resolve to the asset.
    static void deleteFileAlreadyInStreamingAssetsPath(Context context, NXPatcherFile file)
    {
        if( file == null ) return;

        if( fileExistsOnStreamingAssetsPath( context, file, true ) )
        {
            deleteFile(getTempFileDownloadPath( context, pathCombine( file.getGroupName(), file.getPath()) ));
            deleteFile(getResourceFilePath(context, file.getPath()));
        }
    }

    // Returns the Resource file's path when it exists, otherwise the asset path under the
    // configured streaming assets prefix, otherwise null. An empty path gives null.
    static String getFilePath(Context context, String path )
    {
        if( path.isEmpty() ) return null;

        // Strips one leading slash so that "/a/b" resolves inside Resource instead of being
        // treated as absolute.
        if(path.indexOf("/") == 0) path = path.substring(1);


        File resourceFile = fileInDirectory(resourceDirectory(context), path);
        if( resourceFile != null && resourceFile.exists() ) return resourceFile.getPath();

        return getStreamingAssetsFilePath( context, path );
    }

    // for download
    static File getTempFileDownloadPath(Context context, String fileName)
    {
        if( fileName == null ) return tempDirectory( context );

        File file = fileInDirectory( tempDirectory( context ), fileName );
        if( file == null ) return null;
        createSubPath( file );
        return file;
    }

    // utility
    static File getPatchFilePath(Context context, String fileName)
    {
        if( fileName == null ) return null;
        // Joins the name directly under Patch; within this class it is called only with the fixed
        // metadata names.
        return new File( patchDirectory( context ), fileName );
    }

    static File getResourceFilePath(Context context, String fileName)
    {
        if( fileName == null ) return null;
        return fileInDirectory( resourceDirectory( context ), fileName );
    }

    static File getResourceDirectoryPath(Context context)
    {
        return resourceDirectory(context);
    }

    // patch
    static boolean savePatch(Context context, NXPatcherPatch patch, boolean useTemp)
    {
        // useTemp chooses between Temp and Patch; a copy in Temp becomes stable through
        // moveTempPatchToStable.
        return writeObjectToFile( patch, new File( useTemp ? tempDirectory( context ) : patchDirectory( context ), NXPatchFileName ) );
    }

    static NXPatcherPatch loadPatch(Context context, boolean useTemp)
    {
        // Gives null when the file is missing, unreadable or not deserializable.
        return readObjectFromFile( new File( useTemp ? tempDirectory( context ) : patchDirectory( context ), NXPatchFileName ) );
    }

    static void deleteTempFile(Context context,String name)
    {
        if( name == null ) return;
        File f = fileInDirectory(tempDirectory(context), name);
        if(f != null && f.exists())
        {
            // Files ending in "xd3" are treated as delta files and removed without the
            // invalid-file warning.
            if( !name.endsWith("xd3")) NXLog.w( f.getName() + " was deleted because it was invalid." );
            deleteFile(f);
        }
    }

    static void deleteTempGroup(Context context,String group)
    {
        // A group name resolves to the folder Temp/<group>, which deleteFile removes recursively.
        deleteFile( getTempFileDownloadPath( context, group ) );
    }

    static void deleteResourceFile(Context context,String name)
    {
        if( name == null ) return;
        File f = fileInDirectory(resourceDirectory(context), name);

        try
        {
            if (f != null && f.exists())
            {
                NXLog.w(f.getName() + " was deleted because it was invalid.");
                deleteFile(f);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    static void deletePatch( Context context )
    {
        if(context == null) return;
        // cleanDirectory empties Patch but keeps the folder itself.
        cleanDirectory(patchDirectory(context));
    }

    static void deletePatchData( Context context )
    {
        if(context == null) return;
        // Removes only the serialized patch object and leaves the version map, hash map and other
        // Patch files in place.
        deleteFile(getPatchFilePath( context, NXPatchFileName ));
    }

    static void deleteAllTemp(Context context)
    {
        if(context == null) return;
        cleanDirectory(tempDirectory(context));
    }

    static void deleteResource(Context context)
    {
        if(context == null) return;
        cleanDirectory(resourceDirectory(context));
    }

    static void deletePatchVersionMap( Context context )
    {
        if(context == null) return;
        deleteFile( getPatchFilePath( context, NXPatchVersionMapKey ) );
    }


    static void moveTempPatchToStable( Context context )
    {
        File file = new File(tempDirectory(context), NXPatchFileName);
        // Without a Temp copy nothing happens, so the stable patch is not replaced by nothing.
        if(!file.exists()) {
            return;
        }
        moveFile(file, new File(patchDirectory(context), NXPatchFileName));
    }

    static void moveTempDownloadToResource( Context context )
    {
        // Merges everything at Temp's top level into Resource, including metadata such as
        // patch.version, which is why loadPatchVersion reads from Resource. deleteAllTemp then
        // removes the folder shells that the per-file renames leave behind.
        moveFile( tempDirectory( context ), resourceDirectory( context ) );
        deleteAllTemp( context );
    }

    static void moveTempDownloadToResourceByGroupList( Context context, Set<String> downloadGroupList )
    {
        // The hash and version maps built in Temp during download are promoted to Patch before the
        // group folders move.
        moveHashFileToPatch( context );
        movePatchVersionFileToPatch( context );
        File dst = resourceDirectory( context );
        for( String group : downloadGroupList )
        {
            // The contents of Temp/<group> merge into Resource's root, dropping the group prefix:
            // Temp/base/data/a.bin becomes Resource/data/a.bin. The emptied group folder is then
            // deleted.
            File src = getTempFileDownloadPath( context, group );
            moveFile( src, dst );
            deleteFile(src);
        }
    }

    static void moveHashFileToPatch( Context context )
    {
        moveTempToPatchByName( context, NXPatchFilesHash );
    }

    static void movePatchVersionFileToPatch( Context context )
    {
        moveTempToPatchByName( context, NXPatchVersionMapKey );
    }

    public static void moveFile(String src, String dst)
    {
        if( src != null && dst != null )
        {
            moveFile(new File(src), new File(dst));
        }
    }
    private static void moveTempToPatchByName( Context context, String fileName )
    {
        moveFile( getTempFileDownloadPath( context, fileName ), getPatchFilePath( context, fileName ) );
    }

    private static void moveResourceToPatchByName( Context context, String fileName )
    {
        moveFile( getResourceFilePath( context, fileName ), getPatchFilePath( context, fileName ) );
    }

    static void moveTempFileToResource(Context context, String groupName, String relativePath)
    {
        // Moves one downloaded file from its group-prefixed Temp path to its plain Resource path,
        // then removes anything left at the source.
        File src = getTempFileDownloadPath(context, NXFileManager.pathCombine(groupName, relativePath));
        moveFile(src, getResourceFilePath(context, relativePath));
        deleteFile(src);
    }

    private static void moveTempToResourceByName( Context context, String fileName )
    {
        File src = getTempFileDownloadPath( context, fileName );
        moveFile( src, getResourceFilePath( context, fileName ) );
        deleteFile(src);
    }


    static boolean saveDownloadFilesInfo(Context context, List<NXPatcher.File> files)
    {
        // The list is stored in Temp, so deleteAllTemp also discards it.
        return writeObjectToFile(files, getDownloadFilesInfo(context));
    }

    static List<NXPatcher.File> loadDownloadFilesInfo(Context context )
    {
        return readObjectFromFile( getDownloadFilesInfo(context) );
    }

    static boolean saveObbVersion(Context context, int version)
    {
        return writeObjectToFile(version, getPatchFilePath( context, NXPatchOBBVersionFile ));
    }

    static int loadObbVersion( Context context )
    {
        Integer result = readObjectFromFile( getPatchFilePath( context, NXPatchOBBVersionFile ) );
        // A missing or unreadable file reads as version 0.
        return result == null ? 0 : result;
    }

    static boolean saveDownloadingGroupList( Context context, Set<String> downloadingGroupName )
    {
        return writeObjectToFile( downloadingGroupName, new File( tempDirectory( context ), NXPatchDownloadingGroupName ) );
    }

    static boolean savePrevPatchInformation( Context context, Map<String, Object> prevPatchInformation )
    {
        return writeObjectToFile( prevPatchInformation, new File( tempDirectory( context ), NXPrevPatchInformation ) );
    }

    static Set<String> loadDownloadingGroupList( Context context )
    {
        Set<String> result = readObjectFromFile( new File( tempDirectory( context ), NXPatchDownloadingGroupName ) );
        // Returns an empty set instead of null so that callers can iterate without checking.
        return result != null ? result : new HashSet<String>();
    }

    static Map<String, Object> loadPrevPatchInformation( Context context )
    {
        Map<String, Object> result = readObjectFromFile( new File( tempDirectory( context ), NXPrevPatchInformation ) );
        // Returns an empty map instead of null when nothing was saved.
        return result != null ? result : new HashMap<String, Object>();
    }

    static void deleteDownloadingGroupName( Context context )
    {
        deleteFile( new File( tempDirectory( context ), NXPatchDownloadingGroupName ) );
    }

    static void deletePrevPatchInformation( Context context )
    {
        deleteFile( new File( tempDirectory( context ), NXPrevPatchInformation ) );
    }

    static void deleteDownloadFilesInfo( Context context )
    {
        deleteFile(getDownloadFilesInfo(context));
    }

    static boolean saveTempPatchVersion(Context context, int version)
    {
        return writeObjectToFile(version, new File( tempDirectory( context ), NXPatchVersionKey ) );
    }

    static boolean saveTempPatchVersion(Context context, int version, String groupName)
    {
        // Read-modify-write of the group-to-version map in Temp. Saving {"base":3} and then
        // ("dlc",5) leaves {"base":3,"dlc":5}, and saving "base" again overwrites its entry.
        Map<String, Integer> patchMap = readObjectFromFile( new File( tempDirectory( context ), NXPatchVersionMapKey ) );
        if( patchMap == null )
        {
            patchMap = new HashMap<>();
        }
        patchMap.put( groupName, version );

        return writeObjectToFile( patchMap , new File( tempDirectory( context ), NXPatchVersionMapKey ) );
    }

    static int loadTempPatchVersion( Context context )
    {
        // Reads the single-Integer version file, with 0 when it is absent.
        Integer result = readObjectFromFile( new File( tempDirectory( context ), NXPatchVersionKey ) );
        return result == null ? 0 : result;
    }

    static int loadTempPatchVersion(Context context, String groupName)
    {
        Map<String, Integer> patchVersionMap = readObjectFromFile( new File( tempDirectory( context ), NXPatchVersionMapKey ) );
        // Returns 0 both when the map file is missing and when the group has no entry.
        if( patchVersionMap != null && patchVersionMap.containsKey( groupName ) )
        {
            return patchVersionMap.get( groupName );
        }
        return 0;
    }

    static void deleteTempPatchVersionMap( Context context )
    {
        deleteTempFile( context, NXPatchVersionMapKey );
    }

    static int loadPatchVersion( Context context )
    {
        // Read from Resource, because moveTempDownloadToResource carries patch.version there from
        // Temp.
        Integer result = readObjectFromFile( new File( resourceDirectory( context ), NXPatchVersionKey ) );
        return result == null ? 0 : result;
    }

    static int loadPatchVersion( Context context, String groupName )
    {
        // A negative result means Patch has no map file at all. A map that exists but lacks the
        // group gives 0 and does not fall back.
        int patchVersion = loadPatchVersionFromMap( groupName, patchDirectory( context ) );
        if( patchVersion < 0 )
        {
            // If the map is found in Resource instead, it is moved into Patch so later reads take
            // the first branch.
            patchVersion = loadPatchVersionFromMap( groupName, resourceDirectory( context ) );
            if( patchVersion < 0 ) return 0;
            else
            {
                // move   resource/patch.version.map  to   patch/patch.version.map
                moveResourceToPatchByName( context, NXPatchVersionMapKey );
            }
        }

        return patchVersion;
    }

    // Returns -1 when the map file is missing or unreadable, 0 when the group is absent, and
    // otherwise the stored version, so callers can tell "no file" from "no entry".
    static int loadPatchVersionFromMap( String groupName, File directory )
    {
        Map<String, Integer> patchVersionMap = readObjectFromFile( new File( directory, NXPatchVersionMapKey ) );

        if( patchVersionMap != null )
        {
            if( patchVersionMap.containsKey( groupName ) )
            {
                return patchVersionMap.get( groupName );
            }
            return 0;
        }

        return -1;
    }

    static void setTempPatchVersionAlreadyExistInPatch(Context context)
    {
        // Seeds the Temp map with every stable group version, so the map promoted after a partial
        // download still contains the groups that were not downloaded.
        Map<String, Integer> patchVersionMap = readObjectFromFile( new File( patchDirectory( context ), NXPatchVersionMapKey ) );
        if( patchVersionMap != null )
        {
            for( String key : patchVersionMap.keySet())
            {
                saveTempPatchVersion( context, patchVersionMap.get( key ), key );
            }
        }
    }

    static boolean savePatchFilesHash( Context context, Map<String, String> hashMap )
    {
        // Existing stable hashes are loaded first and the new entries override them: stable
        // {a:h1,b:h2} plus new {b:h3} is written as {a:h1,b:h3}. The result goes to Temp and
        // becomes stable when moveHashFileToPatch runs.
        Map<String, String> patchFilesHash = loadPatchFilesHash( context );
        patchFilesHash.putAll( hashMap );
        return writeObjectToFile( patchFilesHash, new File( tempDirectory( context ), NXPatchFilesHash ) );
    }

    static Map<String, String> loadPatchFilesHash( Context context )
    {
        Map<String, String> patchFilesHash;
        // Patch takes priority. A copy found only in Resource is moved to Patch, and an empty map
        // is returned when neither copy exists.
        patchFilesHash = loadFilesHashMap( patchDirectory( context ) );
        if( patchFilesHash != null )
        {
            return patchFilesHash;
        }
        else
        {
            patchFilesHash = loadFilesHashMap( resourceDirectory( context ) );
            if( patchFilesHash != null )
            {
                // move   resource/patch.file.hash  to   patch/patch.file.hash
                moveResourceToPatchByName( context, NXPatchFilesHash );

                return patchFilesHash;
            }
        }

        return new HashMap<String, String>();
    }

    static Map<String, String> loadFilesHashMap( File directory )
    {
        return readObjectFromFile( new File( directory, NXPatchFilesHash ) );
    }

    static List<String> listPathsInResource(Context context)
    {
        // Gives "/"-separated paths relative to Resource, files only and recursive, or null when
        // Resource cannot be listed.
        return listPaths( resourceDirectory( context ) );
    }
    // Deletes every Resource file whose relative path is not in keepingPaths, except res_ver. If
    // the listing is null, the loop throws and the catch reports a no-such-file init error along
    // with the exception.
    static void deleteFilesNotIn(Context context, Set<String> keepingPaths)
    {
        try
        {
            List<String> resourcePaths = listPathsInResource( context );
            for( String path : resourcePaths )
            {
                // Matching is exact and case-sensitive, whereas the res_ver exemption below
                // ignores case.
                if(  !keepingPaths.contains( path ) )
                {
                    if( !path.equalsIgnoreCase( NXResourceUUIDFile ) )
                    {
                        NXLog.d( "Delete " + path + " in resource directory" );
                        deleteFile( new File( resourceDirectory( context ), path ) );
                    }
                }
            }
        }
        catch (Exception e)
        {
            NXReport.getInstance().reportInitResult(context, true, NXPatcher.Error.noSuchFileOrDirectory());
            NXReport.getInstance().reportError(e.getMessage(), getStackTrace(e));
        }
    }

    static String getStackTrace(Throwable e)
    {
        // Renders the full stack trace, causes included, into one string for the error report.
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter( writer, true );
        e.printStackTrace( printWriter );

        return writer.getBuffer().toString();
    }

    static long getFreeSpace( Context context )
    {
        // Reports usable space on the volume that holds the root folder, which also creates the
        // root if needed.
        return defaultDirectory( context ).getUsableSpace();
    }

    static long getFileSizeInTemp(Context context, String groupName, String fileName)
    {
        // Returns 0 when either name is empty or the Temp file does not exist.
        if( !TextUtils.isEmpty(groupName) && !TextUtils.isEmpty(fileName)) {
            File file = getTempFileDownloadPath(context, pathCombine(groupName, fileName));
            if (file != null && file.exists()) {
                return file.length();
            }
        }
        return 0;
    }

    static void saveReportJsonWithReportID( Context context, long ID, JSONObject body )
    {
        if( body == null ) return;

        File file = new File( patchDirectory( context ), NXPatchReportMap );

        Map<Long, String> map = readObjectFromFile( file );
        if( map == null )
        {
            map = new HashMap<>();
        }
        // The body is stored as its JSON text, keyed by report ID, so the map holds only
        // serializable values; a second save with the same ID replaces the first.
        map.put( ID, body.toString() );

        writeObjectToFile( map, file );
    }

    static JSONObject popReportDataByReportID( Context context, long ID )
    {
        File file = new File( patchDirectory( context ), NXPatchReportMap );

        Map<Long, String> map = readObjectFromFile( file );
        if( map != null && map.containsKey( ID ) )
        {
            String body = map.get( ID );
            // The entry is removed and the file rewritten before parsing, so a body that fails to
            // parse is still discarded and null is returned.
            map.remove( ID );

            writeObjectToFile( map, file );
            try
            {
                return new JSONObject( body );
            }
            catch( JSONException e )
            {
                return null;
            }
        }

        return null;
    }

    //============================================================================================
    // Utility methods
    //============================================================================================

    private static String fileMd5(File path)
    {
        // Gives null when the file cannot be opened or read.
        try
        {
            return fileMd5(new FileInputStream(path), path.getPath());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    // Reads the stream to the end through a DigestInputStream, which updates the MD5 digest as
    // bytes pass. Returns lower-case hex, or null on an I/O or algorithm error; path is used only
    // for logging.
    private static String fileMd5(InputStream is, String path)
    {
        try
        {
            MessageDigest messageDigest = MessageDigest.getInstance(HASH_ALGORITHM);

            InputStream dis = new DigestInputStream(is, messageDigest);

            try
            {
                byte[] buffer = new byte[BUFFER_SIZE];
                while( true )
                {
                    // The bytes read are discarded; only the digest's side effect matters.
                    if( dis.read(buffer) <= -1 )
                        break;
                }

            }
            finally
            {
                // Closing the wrapper also closes the caller's stream.
                dis.close();
            }
            byte[] messageDigestBytes = messageDigest.digest();

            // The 16 digest bytes become 32 hex characters.
            String result = byteToHexString( messageDigestBytes );
            NXLog.d( path + " Hash : " + result );
            return result;
        }
        catch (NoSuchAlgorithmException | IOException e)
        {
            e.printStackTrace();

            return null;
        }
    }

    private static File tempDirectory(Context context)
    {
        // Created on demand; null if the folder cannot be created, which the path helpers pass on
        // as null.
        File file = new File(defaultDirectory(context), NXTempDirectory);
        if( !file.exists() )
        {
            if( !file.mkdirs() )
            {
                return null;
            }
        }

        return file;
    }

    private static File resourceDirectory(Context context)
    {
        // Same on-demand creation as Temp, with null when mkdirs fails.
        File file = new File(defaultDirectory(context), NXResourceDirectory);
        if( !file.exists() )
        {
            if( !file.mkdirs() )
            {
                return null;
            }
        }

        return file;
    }

    private static File patchDirectory(Context context)
    {
        File file = new File(defaultDirectory(context), NXPatchDirectory);
        if( !file.exists() )
        {
            // The isDirectory check also accepts a folder that appeared between exists and mkdirs.
            if( !file.mkdirs() && !file.isDirectory() )
            {
                return null;
            }
        }

        return file;
    }

    public static void resetDefaultDirectory()
    {
        // The next defaultDirectory call rebuilds the root from the current config.
        _defaultDirectory = null;
    }

    private static File defaultDirectory(Context context)
    {
        // The configured file root wins; otherwise the app's external files directory is used, and
        // "PUB" is appended in both cases.
        if( _defaultDirectory == null )
        {
            File fileRoot = NXPatcher.getConfig().getFileRoot();
            if( fileRoot == null )
            {
                _defaultDirectory = context.getExternalFilesDir( null );
            }
            else
            {
                _defaultDirectory = fileRoot;
            }
            _defaultDirectory = new File( _defaultDirectory, NXRootDirectory );
            NXLog.i( "Default Directory : " + _defaultDirectory );
        }

        // Checked on every call, so a root deleted after caching is recreated.
        if( !_defaultDirectory.exists() )
        {
            _defaultDirectory.mkdirs();
            NXLog.i( "_defaultDirectory path does not actually exist. so create _defaultDirectory.\nUsable Space of Default Directory : " + _defaultDirectory.getUsableSpace() );
        }

        return _defaultDirectory;
    }


    private static String getStreamingAssetsFilePath(Context context, String path )
    {
        if( path.isEmpty() ) return null;

        try
        {
            // Opening and closing the asset only probes whether it exists. The returned string
            // joins the configured prefix and the path, not a checked file path.
            context.getAssets().open( path ).close();

            return pathCombine( NXPatcher.getConfig().getStreamingAssetsPath(), path );
        }
        catch (Exception e)
        {
            return null;
        }
    }
    static String pathCombine(String firstPath, String secondPath)
    {
        // Gives null when either part is empty. One trailing slash is trimmed from the first part
        // and one leading slash from the second, so "a/" and "/b" give "a/b".
        if( firstPath.isEmpty() || secondPath.isEmpty() ) return null;

        if( firstPath.lastIndexOf("/") == firstPath.length()-1) firstPath = firstPath.substring(0, firstPath.length()-1);
        if( secondPath.indexOf("/") == 0) secondPath = secondPath.substring(1);

        return firstPath + "/" + secondPath;
    }

    private static String byteToHexString( byte[] byteArray )
    {
        StringBuilder hexString = new StringBuilder(byteArray.length * 2);

        for (byte hashByte: byteArray)
        {
            // A negative byte prints as its unsigned value, so -1 becomes "ff".
            hexString.append(String.format("%02x", hashByte));
        }

        return hexString.toString();
    }


    // Replaces the whole file with one serialized object. It returns false on null arguments or an
    // IOException, which includes a value that is not Serializable.
    private static <T> boolean writeObjectToFile( T data, File filePath )
    {
        if( data == null || filePath == null ) return false;

        try
        {
            FileOutputStream fos = new FileOutputStream(filePath);

            ObjectOutputStream ost = new ObjectOutputStream(fos);
            ost.writeObject(data);
            ost.flush();
            ost.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    // Gives null when the file is missing or cannot be deserialized. The cast is unchecked, so a
    // stored object of another type fails with ClassCastException where the caller assigns it.
    private static <T> T readObjectFromFile( File filePath )
    {
        Object objResult = null;
        if( filePath != null && filePath.exists() )
        {
            try( FileInputStream fis = new FileInputStream(filePath);
                 ObjectInputStream ist = new ObjectInputStream(fis) )
            {
                objResult = ist.readObject();
            }
            catch (IOException | ClassNotFoundException e)
            {
                e.printStackTrace();
            }
        }
        return (T)objResult;
    }

    private static void deleteFile(File file)
    {
        if( file == null ) return;

        if( file.exists() )
        {
            // Children are removed first because File.delete fails on a folder that is not empty.
            if( file.isDirectory() )
            {
                File[] files = file.listFiles();
                for (File child: files)
                {
                    deleteFile(child);
                }
            }

            if( !file.delete() )
            {
                // A failed delete is only logged, and the method returns normally.
                NXLog.e("Can't delete " + file.getPath());
            }
        }
    }

    private static void cleanDirectory( File dir )
    {
        // Removes the folder's contents but keeps the folder itself.
        if( dir != null && dir.exists() && dir.isDirectory())
        {
            if(dir.listFiles() == null) return;
            for (File file: dir.listFiles())
            {
                deleteFile(file);
            }
        }
    }

    private static void moveFile(File src, File dst)
    {
        if( src == null || dst == null ) return;
        if( !src.exists() ) return;

        // Folders are merged child by child into the destination, which is created if missing; the
        // source folders stay behind for the caller to delete.
        if( src.isDirectory() )
        {
            if( dst.exists() || dst.mkdirs() )
            {
                for( File child : src.listFiles() )
                {
                    File dstChild = new File( dst, child.getName() );
                    moveFile( child, dstChild );
                }
            }
        }
        else
        {
            // An existing destination file is deleted first because File.renameTo may fail when
            // the target exists; otherwise its parent folders are created.
            if( !dst.exists() )
            {
                createSubPath( dst );
            }
            else
            {
                dst.delete();
            }

            src.renameTo( dst );
        }
    }

    // A plain rename that does not merge or replace anything; exceptions are only printed.
    public static void renameFile(String src, String dst)
    {
        try
        {
            File fSrc = new File(src);
            if(fSrc.exists())
            {
                fSrc.renameTo(new File(dst));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }


    private static List<String> listPaths( File dir )
    {
        return listPaths( dir, null );
    }

    // Recursive listing that prefixes each name with parentPath, so Resource/data/a.bin is listed
    // as "data/a.bin". Folders themselves are not listed, and any exception gives null.
    private static List<String> listPaths( File dir, String parentPath )
    {
        List<String> results = null;
        if( dir != null && dir.exists() && dir.isDirectory() )
        {
            try
            {
                results = new ArrayList<>();
                File[] files = dir.listFiles();
                for( File f : files )
                {
                    String path;
                    if( parentPath != null && parentPath.length() > 0 )
                    {
                        path = NXFileManager.pathCombine( parentPath, f.getName() );
                    }
                    else
                    {
                        path = f.getName();
                    }

                    if( f.isDirectory() )
                    {
                        results.addAll( listPaths( f, path ) );
                    }
                    else
                    {
                        results.add( path );
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
        }

        return results;
    }

    private static File fileInDirectory( File dir, String name )
    {
        File file = new File( dir, name );
        try
        {
            // Compares canonical paths: "../Patch/patchData" under Resource resolves outside it
            // and gives null. The name may also resolve to the folder itself, and a null dir uses
            // the working directory as the base.
            String basePath = ( dir != null ? dir : new File( "" ) ).getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String basePrefix = basePath.endsWith( File.separator ) ? basePath : basePath + File.separator;
            if( filePath.equals( basePath ) || filePath.startsWith( basePrefix ) )
            {
                return file;
            }
        }
        catch( IOException e )
        {
            e.printStackTrace();
        }
        return null;
    }

    private static File getDownloadFilesInfo(Context context)
    {
        // Lives in Temp, so clearing Temp discards it.
        return new File(tempDirectory(context), NXPatchDownloadFilesName);
    }

    private static boolean createSubPath(File filePath)
    {
        // Returns true when the parent folder already existed or was created.
        File parentPath = filePath.getParentFile();
        return parentPath.exists() || parentPath.mkdirs();
    }

    // Returns every file under parentDir recursively, flattened and without the folders
    // themselves; errors are printed and whatever was collected so far is returned.
    static List<File> getListFiles(File parentDir)
    {
        ArrayList<File> inFiles = new ArrayList<File>();
        File[] files = parentDir.listFiles();
        try
        {
            for (File file : files)
            {
                if (file.isDirectory())
                {
                    inFiles.addAll(getListFiles(file));
                }
                else
                {
                    inFiles.add(file);
                }
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        return inFiles;
    }

    // Keeps two text files in step: "resources" in the external files folder records the absolute
    // path of Resource/res_ver, and res_ver holds a UUID that is generated once.
    static void checkResourceUUID( Context context )
    {
        File extFile = context.getExternalFilesDir( null );
        if( extFile != null )
        {
            File psuedoResUUIDFile = new File( extFile, "resources" );
            File resUUIDFile = getResourceFilePath( context, NXResourceUUIDFile );

            String path = readTextFromFile( psuedoResUUIDFile );
            // The path is rewritten whenever it differs, for example after the configured file
            // root changes.
            if( path == null || !path.equalsIgnoreCase( resUUIDFile.getAbsolutePath() ) )
            {
                writeTextToFile( resUUIDFile.getAbsolutePath(), psuedoResUUIDFile );
            }

            String uuid = readTextFromFile( resUUIDFile );
            // readTextFromFile gives null for a missing file, so the UUID is created only on the
            // first run or after res_ver is removed.
            if( uuid == null )
            {
                writeTextToFile( UUID.randomUUID().toString(), resUUIDFile );
            }
        }
    }

    private static void writeTextToFile(String text, File filePath)
    {
        BufferedWriter writer = null;
        try
        {
            // FileWriter truncates the file, so the text replaces any earlier content; errors are
            // printed, not thrown.
            writer = new BufferedWriter( new FileWriter( filePath ) );
            writer.write( text );
        }
        catch( IOException e )
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if ( writer != null)
                {
                    writer.close();
                }
            }
            catch ( IOException e ) {}
        }
    }

    private static String readTextFromFile(File filePath)
    {
        String readTxt = null;

        // A missing or unreadable file gives null.
        if( filePath.canRead() )
        {
            BufferedReader reader = null;
            try
            {
                reader = new BufferedReader( new FileReader( filePath ) );

                StringBuilder builder = new StringBuilder();
                String line;
                while( (line = reader.readLine()) != null )
                {
                    // Line breaks are dropped, so "a\nb" reads as "ab".
                    builder.append( line );
                }

                readTxt = builder.toString();
            }
            catch( IOException e )
            {
                e.printStackTrace();
            }
        }

        return readTxt;
    }

    // Rebuilds a file from an xdelta3 delta: the base is Resource/<path>, the delta is
    // Temp/<group>/<delta path>, and the output goes to Temp/<group>/<path>. It returns true only
    // if the native decode reports zero and the output matches the expected hash.
    static boolean xdelta3Decoding( Context context, NXPatcherFile patcherFile )
    {
        if( context == null || patcherFile == null ) return false;

        File resFile         = getResourceFilePath( context, patcherFile.getPath() );
        String hashPath      = pathCombine( patcherFile.getGroupName(), patcherFile.getBDiffFile().getPath() );
        File bdiffFile       = getTempFileDownloadPath( context, hashPath );
        hashPath             = pathCombine( patcherFile.getGroupName(), patcherFile.getPath() );
        File dstFile         = getTempFileDownloadPath( context, hashPath );

        // Null here means a path resolved outside its folder.
        if( resFile == null || bdiffFile == null || dstFile == null ) return false;

        String resFilePath   = resFile.getAbsolutePath();
        String bdiffFilePath = bdiffFile.getAbsolutePath();
        String dstFilePath   = dstFile.getAbsolutePath();

        // The base only has to exist, with no hash check, but the delta must match its own hash.
        if( !fileExistsOnResourcePath( context, patcherFile, false ) || !xd3FileExists( context, patcherFile ) )
        {
            return false;
        }

        // A return value of 0 is treated as success.
        int errorCount = NXPatcherXDelta3Patch.xdelta3Decode( resFilePath, bdiffFilePath, dstFilePath );

        if( errorCount == 0 && fileExistsOnTempPath( context, patcherFile, true ) )
        {
            NXLog.d( hashPath + " bdiff patch success." );
            // On success, the delta is removed and the verified output stays in Temp for
            // promotion.
            deleteTempFile( context, pathCombine( patcherFile.getGroupName(), patcherFile.getBDiffFile().getPath() ) );
            return true;
        }

        NXLog.d( hashPath + " bdiff patch fail." );
        // On failure, only the output is removed, so a later existence check cannot accept a bad
        // file; the delta stays in Temp.
        deleteTempFile( context, hashPath );

        return false;
    }
}
