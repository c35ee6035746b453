/*
 * Sends one asynchronous request per public method for profile, review and review-response
 * operations keyed by ids, and maps each JSON reply to a result type through ApiClient. Each
 * request method reads the session token on the caller's thread. A CompletableFuture task then
 * builds the URL from baseUrl, lookupString pieces, the token and the ids. lookupString links one
 * call site on first use and caches it in Linkage cell 0. The static part resolves keys to
 * classes, fields and methods: decode unpacks text, the resolve methods replace constants entries
 * with reflective objects, and bootstrap and dispatch relink each MutableCallSite on its first
 * call.
 */
package app.linkage;

import app.AccountResult;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.Nullable;

public class PublicProfileClient {

   /**
    * Shared table indexed by decode's result. An entry starts as a String; once resolveClass,
    * resolveField or resolveMethod handles it, the resolved Class, Field or Method overwrites it
    * in place, so later lookups skip parsing.
    */
   private static final Object[] constants = new Object[5];
   /**
    * Text unpacked by decode, one slot per constants index; a non-null slot makes decode return at
    * once, so later calls skip the unpacking.
    */
   private static final String[] decoded = new String[5];
   /**
    * Used as the literal start of every request URL and concatenated exactly as given, with
    * nothing inserted before the first looked-up piece.
    */
   private final String baseUrl;
   /**
    * Static array shared by all instances; the static block creates a three-element one when none
    * is set, and setSlots replaces it for every caller.
    */
   private static Slot[] slots;

   /** The order public profiles are listed in, as the server names it. */
   public static final class Mode {
      private final String value;

      public Mode(String value) {
         this.value = value;
      }

      public String getValue() {
         return this.value;
      }
   }


   /**
    * Passes null as the body to putJsonMapped and converts the reply with Gson's getAsBoolean,
    * which throws for an element it cannot read as a boolean and so fails the future.
    */
   public CompletableFuture<AccountResult<Boolean>> deletePublicProfileReviewResponse(long responseId) {
      // Captured here on the caller's thread, so the request carries the token current at call
      // time even if the session changes before the task runs.
      String token = SessionStore.getToken();
      return CompletableFuture.supplyAsync(() -> {
         try {
            // The URL is baseUrl, a looked-up piece, the token, a second piece and the id, in that
            // order; ids 0x519 and 0x51a select the pieces, and every call in this class passes
            // the same fixed key.
            return ApiClient.putJsonMapped(this.baseUrl + lookupString(0x519, 344670672097998L) + token + lookupString(0x51a, 344670672097998L) + responseId, (Object)null, JsonElement::getAsBoolean);
         } catch (Exception e) {
            // Wrapping lets the lambda act as a Supplier; the future then completes exceptionally
            // with a CompletionException around this RuntimeException, which is what join reports.
            throw new RuntimeException(e);
         }
      });
   }

   /**
    * Sends a body with one property holding the profile id boxed as a Long, and expects a boolean
    * reply.
    */
   public CompletableFuture<AccountResult<Boolean>> markAllReviewsAsRead(long profileId) {
      String token = SessionStore.getToken();
      return CompletableFuture.supplyAsync(() -> {
         try {
            JsonObject body = new JsonObject();
            body.addProperty(lookupString(0x510, 344670672097998L), Long.valueOf(profileId));
            // Unlike the delete calls, the id travels in the body, not the URL, which ends with
            // the second looked-up piece.
            return ApiClient.postJson(this.baseUrl + lookupString(0x511, 344670672097998L) + token + lookupString(0x512, 344670672097998L), body, JsonElement::getAsBoolean);
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      });
   }

   /**
    * The id sits between the second and a third looked-up piece, and the reply is read as a
    * boolean.
    */
   public CompletableFuture<AccountResult<Boolean>> deletePublicProfile(long profileId) {
      String token = SessionStore.getToken();
      return CompletableFuture.supplyAsync(() -> {
         try {
            return ApiClient.putJsonMapped(this.baseUrl + lookupString(0x530, 344670672097998L) + token + lookupString(0x531, 344670672097998L) + profileId + lookupString(0x532, 344670672097998L), (Object)null, JsonElement::getAsBoolean);
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      });
   }

   /**
    * Fetches one page of reviews for the profile. Each page item is turned into a ProfileReview
    * from its JSON object, so an item that is not an object makes getAsJsonObject throw and fails
    * the future.
    */
   public CompletableFuture<AccountResult<PageResult<ProfileReview>>> listPublicProfileReviews(long profileId, long page) {
      String token = SessionStore.getToken();
      return CompletableFuture.supplyAsync(() -> {
         try {
            // Holds the pool thread for about a second before every request; an interrupt ends the
            // wait early, the exception is dropped, and the request is still sent.
            Thread.sleep(1000L);
         } catch (InterruptedException e) {
         }
         try {
            // The page number is appended last, directly after the third piece, with no separator
            // added here.
            return ApiClient.getJsonMapped(this.baseUrl + lookupString(0x525, 344670672097998L) + token + lookupString(0x526, 344670672097998L) + profileId + lookupString(0x527, 344670672097998L) + page, (element) -> {
               return PageResult.fromJson(element.getAsJsonObject(), (item) -> {
                  return ProfileReview.fromJson(item.getAsJsonObject());
               });
            });
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      });
   }

   /**
    * Sends the caller's JsonObject itself as the body, so it is read when the task runs rather
    * than when this method returns; the reply must be a JSON object and becomes an Account.
    */
   public CompletableFuture<AccountResult<Account>> editPublicProfile(JsonObject profile) {
      String token = SessionStore.getToken();
      return CompletableFuture.supplyAsync(() -> {
         try {
            return ApiClient.postJson(this.baseUrl + lookupString(0x52e, 344670672097998L) + token + lookupString(0x52f, 344670672097998L), profile, (element) -> {
               return Account.fromJson(element.getAsJsonObject());
            });
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      });
   }

   /**
    * Reads the reply as a JSON array and keeps each element's getAsString value in reply order; an
    * empty array gives an empty list, and a reply that is not an array fails the future.
    */
   public CompletableFuture<AccountResult<List<String>>> getMostPopularTags() {
      String token = SessionStore.getToken();
      return CompletableFuture.supplyAsync(() -> {
         try {
            return ApiClient.getJsonMapped(this.baseUrl + lookupString(0x541, 344670672097998L) + token + lookupString(0x542, 344670672097998L), (element) -> {
               List tags = new ArrayList();
               Iterator iterator = element.getAsJsonArray().iterator();

               while(iterator.hasNext()) {
                  JsonElement tag = (JsonElement)iterator.next();
                  tags.add(tag.getAsString());
               }

               return tags;
            });
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      });
   }

   /**
    * Posts a body whose single property holds the text, with the review id appended to the URL;
    * the whole reply goes to ReviewResponse.fromJson.
    */
   public CompletableFuture<AccountResult<ReviewResponse>> createPublicProfileReviewResponse(long reviewId, String text) {
      String token = SessionStore.getToken();
      return CompletableFuture.supplyAsync(() -> {
         try {
            JsonObject body = new JsonObject();
            body.addProperty(lookupString(0x51b, 344670672097998L), text);
            return ApiClient.postJson(this.baseUrl + lookupString(0x51c, 344670672097998L) + token + lookupString(0x51d, 344670672097998L) + reviewId, body, ReviewResponse::fromJson);
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      });
   }

   /**
    * Forwards only getId(), like the other overloads taking an Account, ProfileReview or
    * ReviewResponse; a null argument throws NullPointerException here on the caller's thread,
    * before any future exists.
    */
   public CompletableFuture<AccountResult<Boolean>> deletePublicProfileReviewResponse(ReviewResponse response) {
      return this.deletePublicProfileReviewResponse(response.getId());
   }

   public CompletableFuture<AccountResult<Boolean>> markAllReviewsAsRead(Account account) {
      return this.markAllReviewsAsRead(account.getId());
   }

   public CompletableFuture<AccountResult<Boolean>> markReviewsAsRead(Account account, List<Long> reviewIds) {
      return this.markReviewsAsRead(account.getId(), reviewIds);
   }

   public CompletableFuture<AccountResult<ProfileReview>> createPublicProfileReview(Account account, boolean positive, @Nullable String comment) {
      return this.createPublicProfileReview(account.getId(), positive, comment);
   }

   public CompletableFuture<AccountResult<PageResult<ProfileReview>>> listPublicProfileReviews(Account account, long page) {
      return this.listPublicProfileReviews(account.getId(), page);
   }

   /**
    * Same request shape as editPublicProfile with its own pair of URL pieces: the caller's object
    * is the body and the reply object becomes an Account.
    */
   public CompletableFuture<AccountResult<Account>> createPublicProfile(JsonObject profile) {
      String token = SessionStore.getToken();
      return CompletableFuture.supplyAsync(() -> {
         try {
            return ApiClient.postJson(this.baseUrl + lookupString(0x533, 344670672097998L) + token + lookupString(0x534, 344670672097998L), profile, (element) -> {
               return Account.fromJson(element.getAsJsonObject());
            });
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      });
   }

   public CompletableFuture<AccountResult<ReviewResponse>> createPublicProfileReviewResponse(ProfileReview review, String text) {
      return this.createPublicProfileReviewResponse(review.getId(), text);
   }

   /**
    * Posts a four-property body of mode value, page, query and tags, and maps each page item to a
    * RemoteRecord. A null mode throws inside the task, so it surfaces as a failed future rather
    * than on the caller's thread.
    */
   public CompletableFuture<AccountResult<PageResult<RemoteRecord>>> listPublicProfiles(Mode mode, long page, @Nullable String query, @Nullable List<String> tags) {
      String token = SessionStore.getToken();
      return CompletableFuture.supplyAsync(() -> {
         try {
            JsonArray tagArray = new JsonArray();
            // A null tag list leaves the array empty, so the body always carries a tags array,
            // never JSON null.
            if (tags != null) {
               Iterator iterator = tags.iterator();

               while(iterator.hasNext()) {
                  String tag = (String)iterator.next();
                  // A null element makes the JsonPrimitive constructor throw, which fails the
                  // future.
                  tagArray.add(new JsonPrimitive(tag));
               }
            }

            JsonObject body = new JsonObject();
            body.addProperty(lookupString(0x53b, 344670672097998L), mode.getValue());
            body.addProperty(lookupString(0x53c, 344670672097998L), Long.valueOf(page));
            // Gson's addProperty stores a null query as JSON null, so the key is present either
            // way.
            body.addProperty(lookupString(0x53d, 344670672097998L), query);
            body.add(lookupString(0x53e, 344670672097998L), tagArray);
            return ApiClient.postJson(this.baseUrl + lookupString(0x53f, 344670672097998L) + token + lookupString(0x540, 344670672097998L), body, (element) -> {
               return PageResult.fromJson(element.getAsJsonObject(),
                  (item) -> {
                     return RemoteRecord.fromJson(item.getAsJsonObject());
                  });
            });
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      });
   }

   /**
    * Appends the id between two pieces plus a trailing piece and passes the whole reply to
    * ResourceRecord.fromJson.
    */
   public CompletableFuture<AccountResult<ResourceRecord>> downloadPublicProfile(long profileId) {
      String token = SessionStore.getToken();
      return CompletableFuture.supplyAsync(() -> {
         try {
            return ApiClient.getJsonMapped(this.baseUrl + lookupString(0x52b, 344670672097998L) + token + lookupString(0x52c, 344670672097998L) + profileId + lookupString(0x52d, 344670672097998L), ResourceRecord::fromJson);
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      });
   }

   /**
    * Same pattern as the response delete: null body, id after the second piece, boolean reply.
    */
   public CompletableFuture<AccountResult<Boolean>> deletePublicProfileReview(long reviewId) {
      String token = SessionStore.getToken();
      return CompletableFuture.supplyAsync(() -> {
         try {
            return ApiClient.putJsonMapped(this.baseUrl + lookupString(0x51e, 344670672097998L) + token + lookupString(0x51f, 344670672097998L) + reviewId, (Object)null, JsonElement::getAsBoolean);
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      });
   }

   public CompletableFuture<AccountResult<Boolean>> deletePublicProfileReview(ProfileReview review) {
      return this.deletePublicProfileReview(review.getId());
   }

   /**
    * The reason goes in a one-property body and the response id at the end of the URL; the reply
    * is read as a boolean.
    */
   public CompletableFuture<AccountResult<Boolean>> reportPublicProfileResponse(long responseId, String reason) {
      String token = SessionStore.getToken();
      return CompletableFuture.supplyAsync(() -> {
         try {
            JsonObject body = new JsonObject();
            body.addProperty(lookupString(0x513, 344670672097998L), reason);
            return ApiClient.postJson(this.baseUrl + lookupString(0x514, 344670672097998L) + token + lookupString(0x515, 344670672097998L) + responseId, body, JsonElement::getAsBoolean);
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      });
   }

   /**
    * Builds a body of profile id, comment and the positive flag boxed as a Boolean; addProperty
    * sends a null comment as JSON null.
    */
   public CompletableFuture<AccountResult<ProfileReview>> createPublicProfileReview(long profileId, boolean positive, @Nullable String comment) {
      String token = SessionStore.getToken();
      return CompletableFuture.supplyAsync(() -> {
         try {
            JsonObject body = new JsonObject();
            body.addProperty(lookupString(0x520, 344670672097998L), Long.valueOf(profileId));
            body.addProperty(lookupString(0x521, 344670672097998L), comment);
            body.addProperty(lookupString(0x522, 344670672097998L), Boolean.valueOf(positive));
            return ApiClient.postJson(this.baseUrl + lookupString(0x523, 344670672097998L) + token + lookupString(0x524, 344670672097998L), body, ProfileReview::fromJson);
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      });
   }

   /**
    * Appends the id between the second and third pieces; the reply must be a JSON object and
    * becomes an Account.
    */
   public CompletableFuture<AccountResult<Account>> viewPublicProfile(long profileId) {
      String token = SessionStore.getToken();
      return CompletableFuture.supplyAsync(() -> {
         try {
            return ApiClient.getJsonMapped(this.baseUrl + lookupString(0x538, 344670672097998L) + token + lookupString(0x539, 344670672097998L) + profileId + lookupString(0x53a, 344670672097998L), (element) -> {
               return Account.fromJson(element.getAsJsonObject());
            });
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      });
   }

   /**
    * Same paging URL shape as listPublicProfileReviews with its own pieces but without the
    * one-second wait, and page items go straight to ProfileReview.fromJson without
    * getAsJsonObject.
    */
   public CompletableFuture<AccountResult<PageResult<ProfileReview>>> viewPublicProfileReviews(long profileId, long page) {
      String token = SessionStore.getToken();
      return CompletableFuture.supplyAsync(() -> {
         try {
            return ApiClient.getJsonMapped(this.baseUrl + lookupString(0x535, 344670672097998L) + token + lookupString(0x536, 344670672097998L) + profileId + lookupString(0x537, 344670672097998L) + page, (element) -> {
               return PageResult.fromJson(element.getAsJsonObject(), ProfileReview::fromJson);
            });
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      });
   }

   /**
    * Posts the profile id in a one-property body and hands the whole reply to
    * NamedRecord.fromJson.
    */
   public CompletableFuture<AccountResult<NamedRecord>> regenerateShareCode(long profileId) {
      String token = SessionStore.getToken();
      return CompletableFuture.supplyAsync(() -> {
         try {
            JsonObject body = new JsonObject();
            body.addProperty(lookupString(0x509, 344670672097998L), Long.valueOf(profileId));
            return ApiClient.postJson(this.baseUrl + lookupString(0x50a, 344670672097998L) + token + lookupString(0x50b, 344670672097998L), body, NamedRecord::fromJson);
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      });
   }

   /**
    * Sends the profile id and an array of review ids in list order; duplicates are kept, and an
    * empty list sends an empty array.
    */
   public CompletableFuture<AccountResult<Boolean>> markReviewsAsRead(long profileId, List<Long> reviewIds) {
      String token = SessionStore.getToken();
      return CompletableFuture.supplyAsync(() -> {
         try {
            JsonObject body = new JsonObject();
            body.addProperty(lookupString(0x50c, 344670672097998L), Long.valueOf(profileId));
            JsonArray ids = new JsonArray();
            // A null list or a null element throws NullPointerException here, inside the task, so
            // the future completes exceptionally instead of the call throwing.
            Iterator iterator = reviewIds.iterator();

            while(iterator.hasNext()) {
               long reviewId = ((Long)iterator.next()).longValue();
               ids.add(new JsonPrimitive(Long.valueOf(reviewId)));
            }

            body.add(lookupString(0x50d, 344670672097998L), ids);
            return ApiClient.postJson(this.baseUrl + lookupString(0x50e, 344670672097998L) + token + lookupString(0x50f, 344670672097998L), body, JsonElement::getAsBoolean);
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      });
   }

   /**
    * Mirrors reportPublicProfileResponse with the review id and its own pair of pieces.
    */
   public CompletableFuture<AccountResult<Boolean>> reportPublicProfileReview(long reviewId, String reason) {
      String token = SessionStore.getToken();
      return CompletableFuture.supplyAsync(() -> {
         try {
            JsonObject body = new JsonObject();
            body.addProperty(lookupString(0x516, 344670672097998L), reason);
            return ApiClient.postJson(this.baseUrl + lookupString(0x517, 344670672097998L) + token + lookupString(0x518, 344670672097998L) + reviewId, body, JsonElement::getAsBoolean);
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      });
   }

   /**
    * Same request shape as downloadPublicProfile, differing only in the looked-up pieces.
    */
   public CompletableFuture<AccountResult<ResourceRecord>> updatePublicProfile(long profileId) {
      String token = SessionStore.getToken();
      return CompletableFuture.supplyAsync(() -> {
         try {
            return ApiClient.getJsonMapped(this.baseUrl + lookupString(0x528, 344670672097998L) + token + lookupString(0x529, 344670672097998L) + profileId + lookupString(0x52a, 344670672097998L), ResourceRecord::fromJson);
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      });
   }

   /**
    * Stores the prefix as given; no trailing separator is added or checked.
    */
   public PublicProfileClient(String baseUrl) {
      this.baseUrl = baseUrl;
   }

   /**
    * Returns the shared array itself, so changes to its elements are seen by every caller.
    */
   public static Slot[] getSlots() {
      return slots;
   }

   /**
    * Replaces the array for all instances; the parameter shadows the field, hence the
    * class-qualified assignment.
    */
   public static void setSlots(Slot[] slots) {
      PublicProfileClient.slots = slots;
   }

   // Decodes the packed entry selected by the key into the decoded table and returns its index.
   private static int decode(long key) {
      // The top 18 bits of the key pick the table index, so keys differing only in lower bits
      // share an entry.
      int index = (int)(key >>> 46);
      // Already unpacked: the cached text stands and the key's lower bits are not used again.
      if (decoded[index] != null) {
         return index;
      } else {
         Object source = constants[index];
         // A non-String entry was already replaced by a Class, Field or Method, or was preset like
         // index 1, so there is nothing to unpack.
         if (!(source instanceof String)) {
            return index;
         } else {
            int shift;
            // Bits 42 to 47 give a number from 0 to 63 that picks the shift through this fixed
            // table; 63 falls to the default.
            switch((int)(key >>> 42 & 63L)) {
               case 0:
                  shift = 21;
                  break;
               case 1:
                  shift = 40;
                  break;
               case 2:
                  shift = 57;
                  break;
               case 3:
                  shift = 13;
                  break;
               case 4:
                  shift = 17;
                  break;
               case 5:
                  shift = 25;
                  break;
               case 6:
                  shift = 31;
                  break;
               case 7:
                  shift = 49;
                  break;
               case 8:
                  shift = 42;
                  break;
               case 9:
                  shift = 12;
                  break;
               case 10:
                  shift = 60;
                  break;
               case 11:
                  shift = 52;
                  break;
               case 12:
                  shift = 4;
                  break;
               case 13:
                  shift = 15;
                  break;
               case 14:
                  shift = 53;
                  break;
               case 15:
                  shift = 61;
                  break;
               case 16:
                  shift = 51;
                  break;
               case 17:
                  shift = 30;
                  break;
               case 18:
                  shift = 63;
                  break;
               case 19:
                  shift = 46;
                  break;
               case 20:
                  shift = 29;
                  break;
               case 21:
                  shift = 43;
                  break;
               case 22:
                  shift = 50;
                  break;
               case 23:
                  shift = 58;
                  break;
               case 24:
                  shift = 16;
                  break;
               case 25:
                  shift = 2;
                  break;
               case 26:
                  shift = 6;
                  break;
               case 27:
                  shift = 23;
                  break;
               case 28:
                  shift = 9;
                  break;
               case 29:
                  shift = 7;
                  break;
               case 30:
                  shift = 14;
                  break;
               case 31:
                  shift = 33;
                  break;
               case 32:
                  shift = 26;
                  break;
               case 33:
                  shift = 38;
                  break;
               case 34:
                  shift = 59;
                  break;
               case 35:
                  shift = 27;
                  break;
               case 36:
                  shift = 45;
                  break;
               case 37:
                  shift = 5;
                  break;
               case 38:
                  shift = 8;
                  break;
               case 39:
                  shift = 0;
                  break;
               case 40:
                  shift = 11;
                  break;
               case 41:
                  shift = 48;
                  break;
               case 42:
                  shift = 28;
                  break;
               case 43:
                  shift = 41;
                  break;
               case 44:
                  shift = 36;
                  break;
               case 45:
                  shift = 20;
                  break;
               case 46:
                  shift = 39;
                  break;
               case 47:
                  shift = 10;
                  break;
               case 48:
                  shift = 18;
                  break;
               case 49:
                  shift = 56;
                  break;
               case 50:
                  shift = 62;
                  break;
               case 51:
                  shift = 55;
                  break;
               case 52:
                  shift = 22;
                  break;
               case 53:
                  shift = 37;
                  break;
               case 54:
                  shift = 34;
                  break;
               case 55:
                  shift = 32;
                  break;
               case 56:
                  shift = 1;
                  break;
               case 57:
                  shift = 54;
                  break;
               case 58:
                  shift = 24;
                  break;
               case 59:
                  shift = 19;
                  break;
               case 60:
                  shift = 35;
                  break;
               case 61:
                  shift = 3;
                  break;
               case 62:
                  shift = 47;
                  break;
               default:
                  shift = 44;
            }

            int offset = shift;
            int[] mask = new int[6];

            // Splits the low 42 bits into six 7-bit groups, from mask[0] at bits 35 to 41 down to
            // mask[5] at bits 0 to 6, and subtracts the shift modulo 128; a group of 5 with shift
            // 21 gives 5 − 21 + 128 = 112.
            for(int i = 0; i < 6; ++i) {
               int value = (int)(key >>> 7 * (5 - i) & 127L) - offset;
               if (value < 0) {
                  value += 128;
               }

               mask[i] = value;
            }

            char[] chars = ((String)source).toCharArray();

            // The mask values repeat over the text, so character i uses mask[i % 6]. A zero value,
            // which occurs when a group equals the shift, stops the loop: if mask[2] is 0, only
            // characters 0 and 1 change.
            for(int i = 0; i < chars.length; ++i) {
               int value = mask[i % mask.length];
               if (value == 0) {
                  break;
               }

               chars[i] ^= value;
            }

            // Stores the result but leaves constants[index] as the String, so the resolve methods
            // still see an unresolved entry and parse decoded[index].
            decoded[index] = new String(chars);
            return index;
         }
      }
   }

   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if (kind != '\u00e8' && kind != 'G' && kind != 'B' && kind != 'E') {
            method = resolveMethod(key);
            Class declaringClass = method.getDeclaringClass();
            String memberName = method.getName();
            // The lookup type is rebuilt from the reflective Method, so the handle matches the
            // declared signature exactly.
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == '\u00f0') {
               handle = lookup.findVirtual(declaringClass, memberName, methodType);
            } else if (kind == '\u00e1') {
               handle = lookup.findStatic(declaringClass, memberName, methodType);
            } else {
               // findSpecial is given the declaring class as the special caller, so the lookup
               // must be allowed to act for that class.
               handle = lookup.findSpecial(declaringClass, memberName, methodType, declaringClass);
            }
         } else {
            field = resolveField(key);
            Class declaringClass = field.getDeclaringClass();
            String memberName = field.getName();
            Class fieldType = field.getType();
            if (kind == '\u00e8') {
               handle = lookup.findGetter(declaringClass, memberName, fieldType);
            } else if (kind == 'G') {
               handle = lookup.findSetter(declaringClass, memberName, fieldType);
            } else if (kind == 'B') {
               handle = lookup.findStaticGetter(declaringClass, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(declaringClass, memberName, fieldType);
            }
         }

         // Adds a long parameter that is dropped, so the handle takes the site's arguments, whose
         // last one is the key, and ignores the key. The position type.parameterCount() − 1 puts
         // it last when the site has one parameter more than the member handle.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
      } catch (Exception e) {
         // The message names the exception class, the Field or Method if one was found (" null "
         // when resolution itself failed) and the exception text; the original exception is not
         // attached as a cause.
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName()).append(" : ");
         String member;
         if (field != null) {
            member = field.toString();
         } else if (method != null) {
            member = method.toString();
         } else {
            member = " null ";
         }

         message.append(member).append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * Turns the key's entry into a Class, loading it by its unpacked name on first use and
    * returning the cached Class after that.
    */
   private static Class resolveClass(long key) {
      int index = decode(key);
      Object entry = constants[index];

      Class resolved;
      try {
         if (entry instanceof String) {
            // Class.forName with one argument initializes the class and uses this class's loader.
            resolved = Class.forName(decoded[index]);
            // Replacing the String with the Class makes later calls skip both forName and the
            // parsing.
            constants[index] = resolved;
            return resolved;
         }
      } catch (Exception e) {
         // Only the exception's toString survives, as the message of a plain RuntimeException.
         throw new RuntimeException(e.toString());
      }

      // Reached when the entry is already a Class, such as index 1, which initConstants presets to
      // int's primitive class.
      resolved = (Class)entry;
      return resolved;
   }

   // Entry layout: owner class key, field name and field type key, separated by '\b'.
   private static Field resolveField(long key) {
      int index = decode(key);
      Object entry = constants[index];
      if (entry instanceof String) {
         String descriptor = decoded[index];
         // Character 8 separates the parts. The owner and type keys are base-36 numbers, so "1z"
         // parses to 1 × 36 + 35 = 71 before resolveClass uses it.
         int start = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
         ++start;
         int end = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, end);
         ++end;
         // The type key runs to the end of the text, so a field entry has no trailing separator.
         Class type = resolveClass(Long.parseLong(descriptor.substring(end), 36));
         Class current = owner;

         // Checks the declared fields of the class, then its interfaces depth-first, then moves to
         // the superclass. A match needs the same name and the identical field type, and it is
         // cached in place of the String.
         while(true) {
            Field field = findDeclaredField(current, name, type);
            if (field != null) {
               constants[index] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Field inherited = findField(interfaces[i], name, type);
                  if (inherited != null) {
                     constants[index] = inherited;
                     return inherited;
                  }
               }
            }

            // Reaching java.lang.Object without a match throws, with owner, type and name in the
            // message.
            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            // A class with no superclass here, such as an interface, continues from the class
            // resolved from a fixed key rather than stopping.
            if (current == null) {
               current = resolveClass(275643610791211L);
            }
         }
      } else {
         return (Field)entry;
      }
   }

   /**
    * Scans only this class's own fields and returns the first with the given name and exactly the
    * given type; a subtype or boxed form never matches.
    */
   private static Field findDeclaredField(Class owner, String name, Class type) {
      Field[] fields;
      int count = (fields = owner.getDeclaredFields()).length;

      for(int i = 0; i < count; ++i) {
         Field field = fields[i];
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   /**
    * Index 1 is preset to int's primitive class with its decoded text filled, so decode returns
    * early and forName is never called for it. Indexes 0, 2, 3 and 4 start as Strings and count as
    * unresolved.
    */
   private static void initConstants() {
      constants[0] = "";
      constants[1] = Integer.TYPE;
      decoded[1] = "java/lang/Integer";
      constants[2] = "";
      constants[3] = "";
      constants[4] = "";
   }

   /**
    * Makes a MutableCallSite whose first target sends every call to dispatch with the lookup,
    * site, name and type bound in front, so the real member is resolved only when the site is
    * first invoked.
    */
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         // asCollector packs all of the site's arguments into one Object[] to fit dispatch's last
         // parameter, and insertArguments fixes the four leading ones.
         MethodHandle target = MethodHandles.insertArguments(dispatchHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, name, type});
         // explicitCastArguments adapts the Object-based handle to the site's exact type, boxing
         // primitive arguments and converting the Object result back.
         site.setTarget(MethodHandles.explicitCastArguments(target, type));
         return site;
      } catch (Exception e) {
         // The message carries the name and type of the failing site, with the original exception
         // attached as cause.
         String message = new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString();
         throw new RuntimeException(message, e);
      }
   }

   // First call through a call site: resolves the real target from the trailing key and relinks the site to it.
   private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
      try {
         // The trailing argument must be a boxed Long, the key naming the member; resolveHandle
         // returns a handle that ignores it.
         MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long)args[args.length - 1]).longValue());
         // Relinking before the first invoke means later calls through the site go straight to the
         // member, even if this first call throws.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // The first call still has to be served, so the arguments are spread back out and passed
         // through invoke, which adapts their types.
         return (Object)handle.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable thrown) {
         // Rethrows whatever the target threw, checked or not, without wrapping.
         throw rethrow(thrown);
      }
   }

   /**
    * Searches the class's own fields, then each superinterface recursively in getInterfaces order,
    * and returns the first match; superclasses are walked by resolveField itself.
    */
   private static Field findField(Class owner, String name, Class type) {
      Field field = findDeclaredField(owner, name, type);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Field inherited = findField(interfaces[i], name, type);
               if (inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   // Entry layout: owner class key, method name, parameter type keys and return type key, separated by '\b'.
   private static Method resolveMethod(long key) {
      int index = decode(key);
      Object entry = constants[index];
      if (entry instanceof String) {
         String descriptor = decoded[index];
         // Parts are separated by character 8, and the owner key before the first separator is
         // base 36, as in resolveField.
         int start = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
         ++start;
         int nameEnd = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, nameEnd);
         // Counts the separators after the name, one per type key, since every key including the
         // last is followed by one. For "O\bname\bp1\bp2\br\b" the loop finds three and gives
         // three types.
         int typeCount = -1;
         int position = nameEnd;

         do {
            ++typeCount;
            ++position;
         } while((position = descriptor.indexOf(8, position)) > -1);

         // The last type key is the return type and the rest are parameters, so paramCount is 2 in
         // that example.
         int paramCount = typeCount - 1;
         Class[] params = new Class[paramCount];
         Class returnType = null;
         int typeStart = nameEnd + 1;

         for(int i = 0; i < typeCount; ++i) {
            int typeEnd = descriptor.indexOf(8, typeStart);
            // returnType is overwritten on each pass, so after the loop it holds the last key's
            // class, while params holds the earlier ones.
            returnType = resolveClass(Long.parseLong(descriptor.substring(typeStart, typeEnd), 36));
            if (i < paramCount) {
               params[i] = returnType;
            }

            typeStart = typeEnd + 1;
         }

         Class current = owner;

         // First pass: declared methods of the owner and of each superclass up to
         // java.lang.Object; a null superclass, as for an interface owner, ends this pass.
         while(true) {
            Method method = findDeclaredMethod(current, name, returnType, paramCount, params);
            if (method != null) {
               constants[index] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if (current == null) {
               resolveClass(275643610791211L);
               break;
            }
         }

         Class searched = owner;

         // Second pass: interfaces of the owner and of each superclass, each searched with its
         // superinterfaces; a null superclass continues from the class resolved from a fixed key.
         while(true) {
            Class[] interfaces = searched.getInterfaces();
            if (interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Method method = findMethod(interfaces[i], name, returnType, paramCount, params);
                  if (method != null) {
                     constants[index] = method;
                     return method;
                  }
               }
            }

            if (searched.getName().equals("java.lang.Object")) {
               break;
            }

            searched = searched.getSuperclass();
            if (searched == null) {
               searched = resolveClass(275643610791211L);
            }
         }

         // With no match anywhere, the message gives owner, return type, name and parameter list.
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

         int i = 0;
         while(i < paramCount) {
            message.append(params[i].getName());
            if (++i < paramCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         return (Method)entry;
      }
   }

   /**
    * Returns the string chosen by id by invoking the call site held in Linkage cell 0, linking it
    * on first use with an (int, long) to String type.
    */
   private static String lookupString(int id, long key) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            // A LinkageError while linking is cached in cell 0 too, so every later call rethrows
            // it through get instead of trying again.
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the target type to be exactly (int, long)String; Linkage.site already
         // checked the site against stringType, so a mismatch fails at link time instead.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         // Passes the throwable on unwrapped.
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Returns the first declared method with the same name, identical return type and identical
    * parameter types in order; identity comparison means a subtype or boxed type never matches.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] params) {
      Method[] methods;
      int count = (methods = owner.getDeclaredMethods()).length;

      for(int i = 0; i < count; ++i) {
         Method method = methods[i];
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length == paramCount) {
               int position = 0;

               while(true) {
                  if (position >= paramCount) {
                     return method;
                  }

                  if (parameterTypes[position] != params[position]) {
                     break;
                  }

                  ++position;
               }
            }
         }
      }

      return null;
   }

   static {
      // Runs first, so the constants table is seeded before any decode or resolve call can reach
      // it.
      initConstants();
      // Keeps an array that is already set; otherwise creates a three-element one.
      if (getSlots() == null) {
         setSlots(new Slot[3]);
      }
   }

   /**
    * The (Lookup, String, MethodType) to CallSite shape that bootstrapHandle searches for.
    */
   private static MethodType bootstrapType() {
      return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   /**
    * Same search order as findField: own methods first, then each superinterface recursively.
    */
   private static Method findMethod(Class owner, String name, Class returnType, int paramCount, Class[] params) {
      Method method = findDeclaredMethod(owner, name, returnType, paramCount, params);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Method inherited = findMethod(interfaces[i], name, returnType, paramCount, params);
               if (inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   /**
    * Type of the call site used by lookupString; Linkage.site checks the linked site against it.
    */
   private static MethodType stringType() {
      return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
   }

   /**
    * Finds a static method of this class with the bootstrapType shape under the given name and
    * caches the handle, or the error, in cell 1.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(PublicProfileClient.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // failure maps the reflective exception to the matching LinkageError so it can be
            // cached and rethrown like one.
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Same caching as bootstrapHandle, for a static method of the dispatchType shape, kept in cell
    * 19.
    */
   private static MethodHandle dispatchHandle() {
      Linkage linked = Linkage.cells.get(19);
      if (linked == null) {
         try {
            linked = Linkage.keep(19, MethodHandles.lookup().findStatic(PublicProfileClient.class, "", dispatchType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(19, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(19, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * The unchecked cast to T lets any Throwable, checked ones included, leave without wrapping;
    * the RuntimeException return type only lets callers write throw rethrow(e).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Matches dispatch's parameter list of lookup, site, name, type and collected argument array,
    * returning Object.
    */
   private static MethodType dispatchType() {
      return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
   }

   // Caches each linked call site or handle, or the error that linking it raised.
   private static final class Linkage {
      /**
       * Sixty cells indexed by fixed numbers: this class uses 0 for the string site, 1 for the
       * bootstrap handle and 19 for the dispatch handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(60);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet fills only an empty cell and the cell is then read back, so when two threads
       * link at once both go on with whichever Linkage landed first.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * A cached error is thrown on every call; otherwise the value is returned.
       */
      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      /**
       * Invokes the bootstrap and checks that the result is a CallSite whose target type equals
       * the requested type in arguments[2].
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return made;
         } catch (Error error) {
            // Errors pass through unchanged; any other throwable becomes a BootstrapMethodError, a
            // LinkageError that callers can cache.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap with at least two parameters and a Lookup first, invokes it, and
       * passes the result through an identity handle of the class in arguments[2], which casts it
       * to that type.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Returns a LinkageError cause unchanged. Otherwise the error type follows the exception:
       * access, missing method or missing field, with IncompatibleClassChangeError for the rest.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         }
         LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
         if (thrown instanceof IllegalAccessException) {
            error = new IllegalAccessError(thrown.getMessage());
         }
         if (thrown instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(thrown.getMessage());
         }
         if (thrown instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(thrown.getMessage());
         }
         // The cause is the original cause when there is one and the exception itself otherwise,
         // so the failing lookup's trace is kept.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * Same unchecked rethrow as rethrow, used by lookupString.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
