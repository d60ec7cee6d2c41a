/*
 * Lists members from a live Realm collection by name. Tapping a name opens MemberInfoActivity with
 * that member's id under the "memberID" extra. The collection auto-updates, so rows follow Realm
 * changes without notify calls.
 */
package app.checkin.adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sysatia.refoundation.MemberInfoActivity;
import com.re_check_in_app_2.R;

import app.participant.sync.Member;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmRecyclerViewAdapter;

public class MemberAdapter extends RealmRecyclerViewAdapter<Member, RecyclerView.ViewHolder> {

    public MemberAdapter(Realm realm, OrderedRealmCollection<Member> data) {
        // The two true flags turn on auto-update and refresh rows when a member object changes.
        super(data, true, true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View contactView  = LayoutInflater.from(parent.getContext()).inflate(R.layout.container_member, parent, false);

        return new MemberViewHolder(contactView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Member member = getData().get(position);
        ((MemberViewHolder) holder).bind(member);
    }

    public class MemberViewHolder extends RecyclerView.ViewHolder {

        public TextView memberName;

        public MemberViewHolder(View itemView) {
            super(itemView);
            memberName = (TextView) itemView.findViewById(R.id.member_name);
        }

        /**
         * The member is captured on each bind and the click listener is replaced each time. A
         * recycled row therefore opens the member it currently shows.
         */
        public void bind(final Member member) {
            String name = member.getMemberName();
            memberName.setText(name);

            memberName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The activity is started from the tapped view's own context.
                    Intent intent = new Intent(v.getContext(), MemberInfoActivity.class);
                    intent.putExtra("memberID", member.getMemberId());
                    v.getContext().startActivity(intent);
                }
            });
        }
    }
}
